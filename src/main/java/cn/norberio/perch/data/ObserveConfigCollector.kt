package cn.norberio.perch.data

import cn.norberio.perch.data.local.MemoryConfigEntity

import kotlinx.coroutines.flow.FlowCollector

class ObserveConfigCollector(
    private val downstream: FlowCollector<MemoryConfig>,
    private val characterId: String
) : FlowCollector<MemoryConfigEntity?> {
    /**
     * A null entity still produces a value downstream, so collectors always receive a config.
     */
    override suspend fun emit(value: MemoryConfigEntity?) {
        // Without a stored config the defaults for this character are emitted.
        downstream.emit(value?.toDomain() ?: MemoryConfig(characterId = characterId))
    }
}
