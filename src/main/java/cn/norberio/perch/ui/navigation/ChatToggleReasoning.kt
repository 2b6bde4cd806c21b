/*
 * Passes a message id to ChatViewModel's reasoning toggle through a (String) -> Unit callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.chat.ChatViewModel

internal class ChatToggleReasoning(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(messageId: String) {
        viewModel.onToggleReasoning(messageId)
    }
}
