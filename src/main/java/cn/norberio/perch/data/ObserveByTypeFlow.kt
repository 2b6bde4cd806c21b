/*
 * Each collection collects the source anew and routes every entity list through
 * ObserveByTypeCollector, so collectors receive mapped domain items.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.MemoryEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveByTypeFlow(
    private val source: Flow<List<MemoryEntity>>
) : Flow<List<MemoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<MemoryItem>>) {
        source.collect(ObserveByTypeCollector(collector))
    }
}
