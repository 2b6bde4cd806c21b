/*
 * Presents an entity flow as a flow of domain operators by collecting the source through a
 * converting collector.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.model.Operator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOperatorFlow(private val flow: Flow<OperatorEntity?>) :
    Flow<Operator?> {

    override suspend fun collect(collector: FlowCollector<Operator?>) {
        // Each collect call starts a fresh collection of the source flow.
        flow.collect(ObserveOperatorCollector(collector))
    }
}

/** 把单个干员实体流映射为域模型流。 */
internal fun Flow<OperatorEntity?>.mapToOperator(): Flow<Operator?> = ObserveOperatorFlow(this)
