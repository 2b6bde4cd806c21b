/*
 * Maps each list of stored trust events to domain trust events and emits it downstream, one list
 * out for each list in.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.TrustEventEntity
import kotlinx.coroutines.flow.FlowCollector

internal class TrustEventMapCollector(
    private val downstream: FlowCollector<List<TrustEvent>>
) : FlowCollector<List<TrustEventEntity>> {
    override suspend fun emit(value: List<TrustEventEntity>) {
        downstream.emit(
            value.map { event ->
                TrustEvent(
                    id = event.id,
                    characterId = event.characterId,
                    delta = event.delta,
                    fact = event.fact,
                    createdAt = event.createdAt
                )
            }
        )
    }
}
