package cn.norberio.perch.data

import cn.norberio.perch.data.local.StatusEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StatusMapFlow(
    private val source: Flow<StatusEntity?>
) : Flow<CharacterStatus?> {
    /**
     * Every source row, including null, is passed to ObserveStatusCollector, which decides what reaches
     * the collector.
     */
    override suspend fun collect(collector: FlowCollector<CharacterStatus?>) {
        source.collect(ObserveStatusCollector(collector))
    }
}
