/*
 * Passes a custom time string from the UI to ChatViewModel through a (String) -> Unit callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.chat.ChatViewModel

internal class ChatCustomTimeChange(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(time: String) {
        viewModel.onCustomTimeChange(time)
    }
}
