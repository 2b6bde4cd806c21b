/*
 * Turns a nullable stream of stored memory configs into a never-null one: each collection
 * re-collects the source through ObserveConfigCollector with this characterId.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.MemoryConfigEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveConfigFlow(
    private val source: Flow<MemoryConfigEntity?>,
    private val characterId: String
) : Flow<MemoryConfig> {
    override suspend fun collect(collector: FlowCollector<MemoryConfig>) {
        source.collect(ObserveConfigCollector(collector, characterId))
    }
}
