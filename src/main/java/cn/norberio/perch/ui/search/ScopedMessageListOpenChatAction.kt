/*
 * Binds one hit into a no-argument callback that passes its conversation id, then its message id,
 * to onOpenChat.
 */
package cn.norberio.perch.ui.search

import cn.norberio.perch.data.model.MessageHit

internal class ScopedMessageListOpenChatAction(
    private val onOpenChat: (String, String) -> Unit,
    private val hit: MessageHit,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(hit.conversationId, hit.messageId)
    }
}
