/*
 * Maps each emitted list of stored memory entities to domain memory items and forwards the mapped
 * list downstream.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.MemoryEntity

import kotlinx.coroutines.flow.FlowCollector

class ObserveByTypeCollector(
    private val downstream: FlowCollector<List<MemoryItem>>
) : FlowCollector<List<MemoryEntity>> {
    override suspend fun emit(value: List<MemoryEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
