package cn.norberio.perch.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws one chat row; every entry of items at the given index must be a UiMessage, or the cast
 * throws.
 */
private class MessageItemContent(
    private val items: List<Any>,
    private val messages: List<UiMessage>,
    private val hasError: Boolean,
    private val needsResend: Boolean,
    private val last: UiMessage?,
    private val operatorName: String?,
    private val operatorAvatar: String?,
    private val doctorAvatar: String?,
    private val showReasoning: Boolean,
    private val historyCutoff: Long,
    private val selectionTarget: String?,
    private val onSelectionTargetHandled: () -> Unit,
    private val onOpenProfile: () -> Unit,
    private val onRetry: () -> Unit,
    private val onRegenerate: () -> Unit,
    private val onToggleReasoning: (String) -> Unit,
    private val onRequestMenu: (UiMessage) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index] as UiMessage
        MessageBubble(
            message = msg,
            showAvatar = msg.id == messages.lastOrNull()?.id,
            showRegenerate = !hasError && needsResend && msg.id == last?.id,
            operatorName = operatorName,
            operatorAvatar = operatorAvatar,
            doctorAvatar = doctorAvatar,
            showReasoning = showReasoning,
            historyCutoff = historyCutoff,
            selectionTarget = selectionTarget,
            onSelectionTargetHandled = onSelectionTargetHandled,
            onOpenProfile = onOpenProfile,
            onRetry = onRetry,
            onRegenerate = onRegenerate,
            onToggleReasoning = onToggleReasoning,
            onRequestMenu = onRequestMenu,
        )
    }
}
