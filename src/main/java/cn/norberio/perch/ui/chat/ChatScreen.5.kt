package cn.norberio.perch.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.norberio.perch.orchestration.ReplySegmenter
import cn.norberio.perch.ui.components.ArkChip
import cn.norberio.perch.ui.components.OperatorAvatar
import cn.norberio.perch.ui.components.TypingIndicator
import cn.norberio.perch.ui.theme.ArkEdge
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.agentBubbleShape
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans
import cn.norberio.perch.ui.theme.userBubbleShape
import cn.norberio.perch.ui.util.formatMessageTime

// Draws one chat message with its header, reasoning box, text segments, typing state and action chips.
@Composable
private fun MessageBubble(
    message: UiMessage,
    isLast: Boolean,
    showResend: Boolean,
    operatorName: String,
    operatorAvatar: String,
    doctorAvatar: String,
    showReasoning: Boolean,
    historyCutoff: Long,
    selectionTarget: String?,
    onSelectionTargetHandled: () -> Unit,
    onOpenProfile: () -> Unit,
    onRetry: () -> Unit,
    onRegenerate: () -> Unit,
    onToggleReasoning: (String) -> Unit,
    onRequestMenu: (UiMessage) -> Unit,
) {
    // 本条气泡是否处于文本选择模式。
    var selecting by remember(message.id) { mutableStateOf(false) }
    // 每次进入选择模式递增，用作 key 以换新 rememberSelectionState。
    var selectionRound by remember(message.id) { mutableStateOf(0) }
    val fm = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val isUser = message.role == UiRole.USER
    val isError = message.role == UiRole.ERROR
    val c = ArkTheme.colors

    val bubbleColor = when (message.role) {
        UiRole.USER -> c.primaryDim
        UiRole.ASSISTANT -> c.surface
        UiRole.ERROR -> c.dangerFace
    }
    val shape = if (isUser) userBubbleShape() else agentBubbleShape()
    // 左侧类型条：失败 / 生成中 / 助手 各用一色，用户消息无。
    val stripeColor = when {
        isError -> c.danger
        message.role == UiRole.ASSISTANT && message.isStreaming -> c.run
        message.role == UiRole.ASSISTANT -> c.primary
        else -> Color.Unspecified
    }
    // The left stripe is drawn only when a stripe colour was picked. User bubbles get neither a
    // colour nor an edge.
    val side = if (stripeColor != Color.Unspecified) ArkEdge.Left else null
    // While streaming, the reasoning box appears even if reasoning is still blank, so it is there
    // before the first reasoning text arrives.
    val showReasoningBlock = showReasoning && message.role == UiRole.ASSISTANT &&
            (message.isStreaming || message.reasoning.isNotBlank())
    // Regenerate is offered only on the last, finished, non-user, non-error message created after
    // historyCutoff. Messages at or before the cutoff never get it.
    val showRegenerate = isLast && !isUser && !isError &&
            !message.isStreaming && message.createdAt > historyCutoff

    // 生成中按 ReplySegmenter 分段显示，完成后整段显示。
    val segments: List<String> = if (message.isStreaming) {
        ReplySegmenter.split(message.text)
    } else {
        listOf(message.text)
    }
    // 生成中在最后一段末尾追加块光标。
    val displaySegments = when {
        !message.isStreaming || segments.isEmpty() -> segments
        else -> segments.dropLast(1) + (segments.last() + "▌")
    }
    // Typing dots appear only while streaming with no segments. A finished message with empty text
    // still shows one bubble, because segments is then listOf("").
    val showTyping = displaySegments.isEmpty() && message.isStreaming

    // 选择目标指向本条时进入选择模式，并通知外层已处理。
    LaunchedEffect(selectionTarget) {
        // The effect restarts whenever selectionTarget changes, but only the bubble whose id
        // matches reacts. Calling onSelectionTargetHandled lets the caller clear the target, so
        // the same id can trigger selection again later.
        if (selectionTarget == message.id) {
            selectionRound++
            selecting = true
            onSelectionTargetHandled()
        }
    }

    // 长按气泡：收起键盘并请求外层菜单。
    val gestures = if (message.isStreaming || selecting) {
        Modifier
    } else {
        // Keying pointerInput on message.id restarts the detector when the bubble is reused for a
        // different message. It also keeps the captured onRequestMenu(message) pointing at the
        // current message.
        Modifier.pointerInput(message.id) {
            detectTapGestures(
                onLongPress = {
                    fm.clearFocus()
                    keyboard?.hide()
                    onRequestMenu(message)
                },
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The operator avatar leads agent and error rows. The user avatar is added after the
            // bubble instead, which keeps user messages end-aligned.
            if (!isUser) {
                OperatorAvatar(
                    name = operatorName.ifBlank { "?" },
                    customPath = operatorAvatar,
                    size = 30.dp,
                    onClick = onOpenProfile,
                )
                Spacer(Modifier.width(8.dp))
            }
            Box {
                Column(
                    modifier = Modifier.widthIn(max = 320.dp).then(gestures),
                    horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
                ) {
                    // 身份标签：名字 + 消息时间。
                    Row(
                        modifier = Modifier.padding(start = 2.dp, end = 2.dp, bottom = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = if (isUser) "博士" else operatorName.ifBlank { "干员" },
                            color = if (isUser) c.ink3 else c.primary,
                            maxLines = 1,
                            style = TextStyle(
                                fontFamily = perchSans,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 10.sp,
                                letterSpacing = 0.08.em,
                            ),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = formatMessageTime(message.createdAt),
                            color = c.ink3,
                            maxLines = 1,
                            style = TextStyle(
                                fontFamily = perchData,
                                fontSize = 10.sp,
                                letterSpacing = 0.06.em,
                            ),
                        )
                    }

                    // 思考内容块：独立于气泡，展开状态随消息。
                    if (showReasoningBlock) {
                        ReasoningBox(
                            text = message.reasoning,
                            expanded = message.reasoningExpanded,
                            streaming = message.isStreaming,
                            onToggle = { onToggleReasoning(message.id) },
                        )
                        Spacer(Modifier.height(4.dp))
                    }

                    // 分段气泡：每段一个独立气泡，段间留 6dp。
                    // 没有可显示的段且仍在生成时，只显示打字指示器。
                    if (showTyping) {
                        Box(
                            modifier = Modifier
                                .arkPanel(shape, bubbleColor, c.hair, edge = side, edgeColor = stripeColor)
                                .padding(horizontal = 10.dp, vertical = 11.dp),
                        ) { TypingIndicator() }
                    } else {
                        displaySegments.forEachIndexed { index, raw ->
                            // 情景模式下用户消息包上全角括号；以 （ 开头的段视为动作段。
                            val segment = if (isUser && message.sceneMode == "scene") {
                                "（${raw}）"
                            } else {
                                raw
                            }
                            // This check uses the wrapped segment, not raw. That is how wrapped
                            // user lines reach the action colour.
                            val isAction = segment.startsWith("（")
                            // 未送达（isPending）时在左上角画一个运行色小方块。
                            Box(
                                modifier = Modifier
                                    .arkPanel(shape, bubbleColor, c.hair, edge = side, edgeColor = stripeColor)
                                    .padding(horizontal = 13.dp, vertical = 10.dp),
                            ) {
                                // The pending marker sits inside each segment box, so a
                                // multi-segment pending message shows one square per segment.
                                if (message.isPending) {
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .size(6.dp)
                                            .background(c.run),
                                    )
                                }
                                // Selection is also skipped while streaming. If streaming resumes
                                // while selecting is still true, the plain, non-selectable text is
                                // shown.
                                if (selecting && !message.isStreaming) {
                                    // selectionRound goes up on every entry into selection mode.
                                    // Keying on it discards the old selection state, so each entry
                                    // starts fresh from offset 0 instead of reusing the last
                                    // range.
                                    key(selectionRound) {
                                        val selectionState = rememberSelectionState()
                                        LaunchedEffect(Unit) {
                                            // 等一帧后再把选区置于开头，让系统生成选择手柄。
                                            withFrameNanos { }
                                            selectionState.select(TextRange(0, 0))
                                        }
                                        SelectionContainer(selectionState = selectionState) {
                                            MessageMarkdown(
                                                text = segment,
                                                color = when {
                                                    isError -> c.dangerInk
                                                    isAction -> c.primary
                                                    else -> c.ink
                                                },
                                                style = TextStyle(
                                                    fontFamily = perchSans,
                                                    fontSize = 14.sp,
                                                    lineHeight = 21.sp,
                                                    fontWeight = FontWeight.Medium,
                                                ),
                                            )
                                        }
                                    }
                                } else {
                                    // 正常状态：不启用文本选择。
                                    MessageMarkdown(
                                        text = segment,
                                        color = when {
                                            isError -> c.dangerInk
                                            isAction -> c.primary
                                            else -> c.ink
                                        },
                                        style = TextStyle(
                                            fontFamily = perchSans,
                                            fontSize = 14.sp,
                                            lineHeight = 21.sp,
                                            fontWeight = FontWeight.Medium,
                                        ),
                                    )
                                }
                            }
                            // The 6dp spacer goes only between segments, never after the last one.
                            if (index != displaySegments.lastIndex) {
                                Spacer(Modifier.height(6.dp))
                            }
                        }
                    }
                }
            }
            if (isUser) {
                Spacer(Modifier.width(8.dp))
                OperatorAvatar(name = "我", customPath = doctorAvatar, size = 30.dp)
            }
        }

        // 选择模式下显示完成按钮。
        if (selecting) {
            // Leaving selection mode only clears the flag. selectionRound is kept, so the next
            // entry still gets a new key.
            ArkChip(
                text = "完成选取",
                modifier = Modifier.padding(top = 6.dp),
                onClick = { selecting = false },
            )
        }
        // At most one action chip is shown. Regenerate takes priority, then retry for errors, then
        // resend. Retry and resend both call onRetry.
        if (showRegenerate) {
            ArkChip(text = "重新生成", modifier = Modifier.padding(top = 6.dp), onClick = onRegenerate)
        } else if (isError) {
            ArkChip(text = "重试", modifier = Modifier.padding(top = 6.dp), onClick = onRetry)
        } else if (showResend) {
            ArkChip(text = "重发", modifier = Modifier.padding(top = 6.dp), onClick = onRetry)
        }
    }
}
