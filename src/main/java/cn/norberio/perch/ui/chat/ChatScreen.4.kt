package cn.norberio.perch.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun MessageList(
    modifier: Modifier,
    messages: List<UiMessage>,
    interruptedHint: Boolean,
    onRetry: () -> Unit,
    operatorName: String,
    operatorAvatar: String?,
    doctorAvatar: String?,
    showReasoning: Boolean,
    historyCutoff: Long,
    scrollTargetId: String?,
    selectionTarget: String?,
    onSelectionTargetHandled: () -> Unit,
    onOpenProfile: () -> Unit,
    onRegenerate: () -> Unit,
    onToggleReasoning: (String) -> Unit,
    onRequestMenu: (UiMessage) -> Unit,
) {
    val listState = rememberLazyListState()
    val last = messages.lastOrNull()
    // Pending messages are skipped, so actions and streaming state attach to the newest confirmed
    // message.
    val lastConfirmed = messages.lastOrNull { !it.isPending }
    // Streaming is assumed only while the last confirmed message is the user's, meaning no reply
    // has landed yet.
    val isStreaming = interruptedHint && lastConfirmed?.role == UiRole.USER
    // Retry is offered only after at least one error message exists in the list.
    val alreadyRetriedOnce = messages.any { it.role == UiRole.ERROR }
    val scrollTargetHandled = rememberSaveable(scrollTargetId) { mutableStateOf(false) }
    // Re-runs when the message count changes or the last message's text or reasoning grows, so
    // streamed tokens keep the view pinned to the bottom.
    LaunchedEffect(messages.size, last?.text?.length, last?.reasoning?.length) {
        if (messages.isEmpty()) return@LaunchedEffect
        // The scroll target is honoured once per id; the flag is saveable, so a recreated screen
        // does not jump back to it.
        if (scrollTargetId != null && !scrollTargetHandled.value) {
            val targetIndex = messages.indexOfFirst { it.id == scrollTargetId }
            // An id not found in the list falls back to the last item instead of a negative index.
            listState.scrollToItem(if (targetIndex >= 0) targetIndex else messages.lastIndex)
            scrollTargetHandled.value = true
            return@LaunchedEffect
        }
        listState.scrollToItem(messages.lastIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keys must be unique ids; a duplicate id would make LazyColumn throw.
        items(messages, key = { it.id }) { message ->
            val isLast = message.id == lastConfirmed?.id
            // Time dividers carry their label in text and get no actions or menu.
            if (message.role == UiRole.TIME) {
                TimeDivider(message.text)
                return@items
            }
            // A zero cutoff or zero createdAt disables the older-history styling; user and AI
            // messages never receive it.
            val isOlderHistory = historyCutoff > 0L &&
                    message.createdAt > 0L &&
                    message.createdAt < historyCutoff &&
                    message.role != UiRole.USER &&
                    message.role != UiRole.AI
            when {
                message.role == UiRole.USER -> UserMessage(message.text)
                message.role == UiRole.AI || message.role == UiRole.ERROR -> AiMessage(
                    message = message,
                    displayRole = roleForMessage(
                        from = message.from,
                        raw = message.role.name,
                        failed = message.failed,
                    ),
                    showReasoning = showReasoning,
                    doctorAvatar = doctorAvatar,
                    onOpenProfile = onOpenProfile,
                    showActions = isLast,
                    isStreaming = isStreaming && isLast,
                    canRetry = isLast && alreadyRetriedOnce,
                    canRegenerate = isLast && !isStreaming,
                    onRetry = onRetry,
                    onRegenerate = onRegenerate,
                    onLongPress = { onRequestMenu(message) },
                    onToggleReasoning = { onToggleReasoning(message.id) },
                )
                else -> SystemEvent(
                    message = message.text,
                    failed = message.failed,
                    isOlderHistory = isOlderHistory,
                )
            }
            // The selection menu renders inside the matching item, so it only appears while that
            // item is composed.
            if (selectionTarget == message.id) {
                MessageSelectionMenu(
                    message = message,
                    operatorName = operatorName,
                    operatorAvatar = operatorAvatar,
                    doctorAvatar = doctorAvatar,
                    onDismiss = onSelectionTargetHandled,
                )
            }
        }
    }
}
