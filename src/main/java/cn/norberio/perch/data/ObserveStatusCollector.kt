/*
 * Copies mood, status and trust from each emitted status row into a CharacterStatus for the
 * downstream collector; a null row is forwarded as null, not replaced by defaults.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.StatusEntity

import kotlinx.coroutines.flow.FlowCollector

class ObserveStatusCollector(
    private val downstream: FlowCollector<CharacterStatus?>
) : FlowCollector<StatusEntity?> {
    override suspend fun emit(value: StatusEntity?) {
        downstream.emit(value?.let {
            CharacterStatus(
                mood = it.mood,
                status = it.status,
                trust = it.trust
            )
        })
    }
}
