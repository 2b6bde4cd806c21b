/*
 * Wraps a downstream collector of domain operators and converts each incoming entity before
 * forwarding it.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.model.Operator
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOperatorCollector(private val collector: FlowCollector<Operator?>) :
    FlowCollector<OperatorEntity?> {

    override suspend fun emit(value: OperatorEntity?) {
        // A null entity is forwarded as null rather than dropped.
        val mapped = value?.toDomain()
        collector.emit(mapped)
    }
}
