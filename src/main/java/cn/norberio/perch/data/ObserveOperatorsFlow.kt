/*
 * Presents an entity-list flow as a flow of sorted summaries; each collection collects the source
 * with a new summary collector that uses the given repository for name comparison.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.model.OperatorSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOperatorsFlow(private val flow: Flow<List<OperatorEntity>>, private val repository: OperatorRepository) :
    Flow<List<OperatorSummary>> {

    override suspend fun collect(collector: FlowCollector<List<OperatorSummary>>) {
        // An empty source list still produces an emitted empty summary list.
        flow.collect(
            ObserveOperatorsCollector(
                collector,
                repository,
            ),
        )
    }
}

/** 把干员实体流映射为按拼音排序的摘要流。 */
internal fun Flow<List<OperatorEntity>>.mapToSummaries(repository: OperatorRepository): Flow<List<OperatorSummary>> =
    ObserveOperatorsFlow(this, repository)
