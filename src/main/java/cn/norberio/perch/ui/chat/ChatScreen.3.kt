package cn.norberio.perch.ui.chat

import android.content.ClipData
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the chat screen's scaffold: lays out the message list or error text, the composer,
// and the message action overlay, and wires their callbacks.
@Composable
internal fun chatScreenContent(
    state: ChatUiState,
    onLoadHistory: () -> Unit,
    onReferenceTap: () -> Unit,
    onDoctorTap: () -> Unit,
    onReasoningToggle: (String) -> Unit,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onModeChange: (String) -> Unit,
    onAttach: () -> Unit,
    replyTargetState: MutableState<String?>,
    overlayMessageState: MutableState<UiMessage?>,
    sendMenuState: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    clipboard: androidx.compose.ui.platform.Clipboard,
    actionTargetState: MutableState<UiMessage?>,
    innerPadding: PaddingValues,
) {
        // innerPadding from the scaffold is applied first so the column and the overlay both stay
        // clear of the top and bottom bars.
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
        ) {
            // imePadding on the column lifts the composer above the keyboard, and the weight(1f)
            // children shrink to make room.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding(),
            ) {
                // The error text replaces the list only when there is nothing to show; once any
                // message has loaded, an error leaves the list in place.
                if (state.error != null && state.messages.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // state.error is read again here; the null check above lets the compiler
                        // treat it as a non-null String.
                        Text(
                            state.error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // Pending messages are appended after the confirmed ones, so unsent or
                    // in-flight entries always render at the end of the conversation.
                    MessageList(
                        messages = state.messages + state.pendingMessages,
                        interruptedHint = state.interruptedHint,
                        onLoadHistory = onLoadHistory,
                        operatorName = state.operatorName,
                        operatorAvatar = state.operatorAvatar,
                        doctorAvatar = state.doctorAvatar,
                        showReasoning = state.showReasoning,
                        historyCutoff = state.historyCutoff,
                        scrollTargetMessageId = state.scrollTargetMessageId,
                        replyTargetId = readReplyTargetId(replyTargetState),
                        onReplyTargetConsumed = { setReplyTargetId(replyTargetState, null) },
                        onReferenceTap = onReferenceTap,
                        onDoctorTap = onDoctorTap,
                        onReasoningToggle = onReasoningToggle,
                        onMessageOverlay = { message -> setOverlayMessage(overlayMessageState, message) },
                        modifier = Modifier.weight(1f),
                    )
                }

                // hasPending and canSend differ on purpose: queued pending messages count as
                // pending even with an empty input, while sending needs non-blank input and no
                // active stream.
                ArkChatComposer(
                    input = state.input,
                    isStreaming = state.isStreaming,
                    hasPending = state.input.isNotBlank() || state.pendingMessages.isNotEmpty(),
                    onInputChange = onInputChange,
                    onSend = onSend,
                    onStop = onStop,
                    extraScene = state.extraScene,
                    modeLabel = state.composerMode,
                    canSend = state.input.isNotBlank() && !state.isStreaming,
                    onIslandMenu = { setSendMenuOpen(sendMenuState, true) },
                    onModeChange = onModeChange,
                    onAttach = onAttach,
                )
            }

            // Drawn after the Column inside the same Box, so the overlay stacks above both the
            // message list and the composer; it shows only while a message is held in
            // overlayMessageState.
            readOverlayMessage(overlayMessageState)?.let { message ->
                val canActivate = !message.isPending && !message.isStreaming
                // canActivate is false for pending or still-streaming messages, since their
                // content or id is not yet final.
                MessageActionOverlay(
                    canActivate = canActivate,
                    onCopy = {
                        setOverlayMessage(overlayMessageState, null)
                        val clipData = ClipData.newPlainText("message", message.text)
                        scope.launch { clipboard.setClipEntry(ClipEntry(clipData)) }
                    },
                    onQuote = {
                        setOverlayMessage(overlayMessageState, null)
                        setReplyTargetId(replyTargetState, message.id)
                    },
                    onDetail = {
                        setOverlayMessage(overlayMessageState, null)
                        setMessageActionTarget(actionTargetState, message)
                    },
                    onDismiss = { setOverlayMessage(overlayMessageState, null) },
                )
            }
        }
}
