/*
 * Sets hasProvider to true when at least one provider reports isComplete. An empty list, or a list
 * where every provider is incomplete, gives false.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.security.RuntimeConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProviderCompletionCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<List<RuntimeConfig.Provider>> {
    override suspend fun emit(providers: List<RuntimeConfig.Provider>) {
        viewModel._state.update {
            it.copy(
                hasProvider = providers.any(RuntimeConfig.Provider::isComplete),
            )
        }
    }
}
