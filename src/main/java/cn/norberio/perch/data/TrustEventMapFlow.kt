/*
 * Wraps a flow of stored trust-event lists so that collectors receive domain trust-event lists
 * instead.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.TrustEventEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrustEventMapFlow(
    private val source: Flow<List<TrustEventEntity>>
) : Flow<List<TrustEvent>> {
    override suspend fun collect(collector: FlowCollector<List<TrustEvent>>) {
        // Each collect call runs its own collection of the source.
        source.collect(TrustEventMapCollector(collector))
    }
}
