package cn.norberio.perch.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class StatusMapFlow(
    private val source: Flow<StateQueryRow?>
) : Flow<CharacterStatus> {
    /**
     * Every source row, including null, is passed to StatusCollector, which decides what reaches
     * the collector.
     */
    override suspend fun collect(collector: FlowCollector<CharacterStatus>) {
        source.collect(StatusCollector(collector))
    }
}
