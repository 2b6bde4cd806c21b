/*
 * Wraps ChatViewModel as a (String, Boolean) -> Unit callback that passes a message id and the
 * removeAll flag through unchanged.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.chat.ChatViewModel

internal class ChatDeleteMessage(
    private val viewModel: ChatViewModel
) : (String, Boolean) -> Unit {
    override fun invoke(messageId: String, removeAll: Boolean) {
        viewModel.onDeleteMessage(messageId, removeAll)
    }
}
