/*
 * Passes each input text change to ChatViewModel through a (String) -> Unit callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.chat.ChatViewModel

internal class ChatInputChange(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.onInputChange(input)
    }
}
