/*
 * Passes the selected composer mode string to ChatViewModel through a (String) -> Unit callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.chat.ChatViewModel

internal class ChatSelectComposerMode(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(mode: String) {
        viewModel.onSelectComposerMode(mode)
    }
}
