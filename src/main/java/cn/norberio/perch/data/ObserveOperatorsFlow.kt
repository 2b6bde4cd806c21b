package cn.norberio.perch.data

import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.model.OperatorSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes anew to the entity flow; every upstream list yields exactly one sorted
 * emission.
 */
private class ObserveOperatorsFlow(private val flow: Flow<List<OperatorEntity>>, private val repository: OperatorRepository) :
    Flow<List<OperatorSummary>> {

    override suspend fun collect(collector: FlowCollector<List<OperatorSummary>>) {
        flow.collect(
            ObserveOperatorsCollector(
                collector,
                repository,
            ),
        )
    }
}
