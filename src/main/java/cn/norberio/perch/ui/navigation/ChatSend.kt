/*
 * Exposes ChatViewModel's send handler to the UI as a callback with no arguments.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.chat.ChatViewModel

internal class ChatSend(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onSend()
    }
}
