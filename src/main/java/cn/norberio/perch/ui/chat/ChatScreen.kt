/*
 * Renders a chat conversation in Compose: a header, an error banner, the message list, and a
 * bottom send dock, plus dialogs and an action overlay layered above them. ChatScreen keeps the
 * short-lived UI state and passes every data change up through its callbacks. MessageList works
 * out, from the whole list, which message is the last confirmed one and whether a reply is still
 * awaited. It then sends each message to a divider, a user, agent or system renderer. Both the
 * user and agent renderers end in MessageBubble, which handles segmenting, the streaming cursor,
 * long-press and the action chips. A long press opens MessageActionOverlay, whose copy,
 * select-text and delete choices feed back into ChatScreen's state: the delete confirmation, or a
 * selection panel drawn under the chosen message.
 */
package cn.norberio.perch.ui.chat

import android.content.ClipData
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.orchestration.ReplySegmenter
import cn.norberio.perch.orchestration.UiSoundPlayer
import cn.norberio.perch.ui.components.ArkChip
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkLoader
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.components.ArkTopBarAvatar
import cn.norberio.perch.ui.components.OperatorAvatar
import cn.norberio.perch.ui.components.TypingIndicator
import cn.norberio.perch.ui.theme.AppType
import cn.norberio.perch.ui.theme.ArkColors
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkEdge
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.agentBubbleShape
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.dialogShape
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchMono
import cn.norberio.perch.ui.theme.perchSans
import cn.norberio.perch.ui.theme.userBubbleShape
import cn.norberio.perch.ui.util.formatMessageTime
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Gives minute precision on a 24-hour clock with no seconds. Only TimeDialog's fill-current-time
 * action uses it.
 */
private val TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Stateless with respect to chat data: every change goes up through the callbacks, and only
 * overlay, dialog, panel and selection flags live here. Those flags are held with remember, not
 * rememberSaveable, so they reset whenever ChatScreen leaves the composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    state: ChatUiState,
    onInput: (String) -> Unit,
    onCustomTimeChange: (String) -> Unit,
    onPreSend: () -> Unit,
    onSelectComposerMode: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    onRetry: () -> Unit,
    onRegenerate: () -> Unit,
    onToggleReasoning: (String) -> Unit,
    onDeleteMessage: (String, Boolean) -> Unit,
    onScreenVisible: () -> Unit,
    onScreenHidden: () -> Unit
) {
    // Set by SendDock's time chip. Cleared when TimeDialog is dismissed or saved.
    var showTimeDialog by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation is showing. Only the overlay's delete action fills
    // it, so a delete always passes through that dialog.
    var pendingDeleteMessage by remember { mutableStateOf<UiMessage?>(null) }
    // The id of the message whose selection panel MessageList draws underneath it. Cleared when
    // that panel is dismissed, when a composer panel is toggled, and before a regenerate.
    var selectedMessageId by remember { mutableStateOf<String?>(null) }
    // Null means no composer panel is open. Toggling the panel that is already open closes it.
    var composerPanel by remember { mutableStateOf<ComposerPanel?>(null) }
    // The message whose long-press overlay is open. Every overlay action clears it before acting,
    // so the overlay never stays up after a choice.
    var overlayMessage by remember { mutableStateOf<UiMessage?>(null) }
    // The clipboard write runs in a coroutine, which is why the remembered scope sits next to it.
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when the screen enters the composition. Its onDispose runs
    // once when the screen leaves, which keeps the visible and hidden callbacks paired one to one.
    DisposableEffect(Unit) {
        onScreenVisible()
        onDispose { onScreenHidden() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // A blank operator name falls back to a fixed label, so the title row
                        // never collapses to an empty line.
                        Text(
                            text = state.operatorName.ifBlank { "Bot" },
                            style = AppType.screenTitle.copy(fontSize = 16.sp)
                        )
                        Text(
                            text = state.title,
                            style = AppType.mono.copy(
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold
                            ),
                            color = ArkTheme.colors.ink3
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Back",
                            tint = ArkTheme.colors.ink
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onOpenProfile) {
                        Icon(
                            Icons.Rounded.AutoAwesome,
                            contentDescription = "Archive",
                            tint = ArkTheme.colors.ink
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ArkTheme.colors.bg
                )
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            // Shown above the list whenever there is an error, even when messages exist. The whole
            // banner is clickable and calls onRetry.
            state.error?.let { error ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                        .clip(BubbleShape)
                        .background(Color.Red.copy(alpha = 0.1f))
                        .border(1.dp, Color.Red.copy(alpha = 0.3f), BubbleShape)
                        .clickable(onClick = onRetry)
                        .padding(12.dp)
                ) {
                    Text(
                        text = error,
                        color = Color.Red,
                        fontSize = 12.sp,
                        fontFamily = perchSans
                    )
                }
            }

            // An empty list is treated as still loading unless an error is set. In that case an
            // error line replaces the loader.
            if (state.messages.isEmpty()) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    if (state.error != null) {
                        Text(
                            text = "消息加载失败，请稍后重试",
                            style = AppType.bubble.copy(fontSize = 14.sp),
                            color = ArkTheme.colors.ink2
                        )
                    } else {
                        ArkLoader()
                    }
                }
            } else {
                // 路由带 messageId 时 scrollTargetMessageId 非空，列表首次定位到该消息。
                MessageList(
                    modifier = Modifier.weight(1f),
                    messages = state.messages + state.pendingMessages,
                    retryAvailable = state.retryAvailable,
                    onRetry = onRetry,
                    operatorName = state.operatorName,
                    operatorAvatar = state.operatorAvatar,
                    doctorAvatar = state.doctorAvatar,
                    showReasoning = state.showReasoning,
                    historyCutoff = state.historyCutoff,
                    scrollTargetId = state.scrollTargetMessageId,
                    selectionTarget = selectedMessageId,
                    onSelectionTargetHandled = { selectedMessageId = null },
                    onOpenProfile = onOpenProfile,
                    onRegenerate = {
                        selectedMessageId = null
                        composerPanel = null
                        onRegenerate()
                    },
                    onToggleReasoning = onToggleReasoning,
                    onRequestMenu = { message ->
                        composerPanel = null
                        overlayMessage = message
                    },
                )
            }

            // Opening or closing a panel also clears the selected message, so a selection panel
            // and the mode panel never show at the same time.
            SendDock(
                timeMode = state.timeMode,
                customTime = state.customTime,
                input = state.input,
                isSending = state.isStreaming,
                extraScene = state.extraScene,
                activePanel = composerPanel,
                onTogglePanel = { panel ->
                    selectedMessageId = null
                    composerPanel = if (composerPanel == panel) null else panel
                },
                onClosePanel = { composerPanel = null },
                onTimeClick = { showTimeDialog = true },
                onSelectComposerMode = onSelectComposerMode,
                onInput = onInput,
                onPreSend = onPreSend,
                onSend = onSend,
                onStop = onStop
            )
        }
    }

    // The dialog is told whether custom time is active, because its help text depends on the time
    // mode.
    if (showTimeDialog) {
        TimeDialog(
            initial = state.customTime,
            usesCustomTime = state.timeMode == "custom",
            onDismiss = { showTimeDialog = false },
            onSave = {
                onCustomTimeChange(it)
                showTimeDialog = false
            }
        )
    }

    // Copied into a local val because a delegated var cannot be smart-cast. The non-null snapshot
    // is then captured by the dialog's lambdas.
    val deleteMessage = pendingDeleteMessage
    if (deleteMessage != null) {
        // The id and the isPending flag both go to onDeleteMessage. Pending messages are removed
        // from the pre-send queue instead of from history, so the title and body text change to
        // match.
        ArkDialog(
            title = if (deleteMessage.isPending) "删除这条预发送消息？" else "删除这个气泡？",
            onDismiss = { pendingDeleteMessage = null },
            code = "CONFIRM · DELETE MESSAGE",
            confirmLabel = "删除",
            confirmSubLabel = "DELETE",
            onConfirm = {
                onDeleteMessage(deleteMessage.id, deleteMessage.isPending)
                pendingDeleteMessage = null
            },
            danger = true
        ) {
            Text(
                text = if (deleteMessage.isPending) {
                    "该消息还在预发送列表中，删除后不会发出。"
                } else {
                    "只删除这一个气泡，其余气泡不受影响。\n" +
                        "删除后不再显示，也不会进入后续对话；可在档案页「恢复已删除记录」中恢复。\n\n" +
                        "删除对话内容不会同步删除记忆，如需清理相关记忆请前往「记忆设置 → 记忆」进行删除。"
                },
                color = ArkTheme.colors.ink2,
                style = TextStyle(
                    fontSize = 12.sp,
                    fontFamily = perchSans,
                    lineHeight = 18.sp
                )
            )
        }
    }

    // 长按消息弹出的操作层：复制、选取文本（进入气泡内选择）、删除（走上面的确认框）。
    overlayMessage?.let { message ->
        MessageActionOverlay(
            canSelectText = !message.isPending && !message.isStreaming,
            onCopy = {
                overlayMessage = null
                scope.launch { copyClipEntry(clipboard, ClipData.newPlainText("message", message.text)) }
            },
            onSelectText = {
                overlayMessage = null
                selectedMessageId = message.id
            },
            onDelete = {
                overlayMessage = null
                pendingDeleteMessage = message
            },
            onDismiss = { overlayMessage = null },
        )
    }
}

// Colours the trailing cursor glyph that marks a message still being streamed.
private fun streamingAnnotated(text: String, cursorColor: Color): AnnotatedString {
    // Only a single trailing cursor glyph is recoloured. For example, "Hi▌" becomes a plain "Hi"
    // followed by the glyph in cursorColor. Text without the glyph comes back unstyled, and a
    // glyph anywhere else is left alone.
    if (!text.endsWith("▌")) return AnnotatedString(text)
    return buildAnnotatedString {
        // The glyph is one UTF-16 char, so dropping one char removes exactly the cursor.
        append(text.dropLast(1))
        withStyle(SpanStyle(color = cursorColor)) { append("▌") }
    }
}

// Top bar of the chat screen with back, avatar and archive actions.
@Composable
private fun ChatTopBar(
    state: ChatUiState,
    onBack: () -> Unit,
    onArchive: () -> Unit,
) {
    // When mood and status are both blank, the subtitle shows which backend mode is in use, chosen
    // by isMockMode. Otherwise it shows "mood|status" with a placeholder for the blank side. For
    // example, a mood "calm" with a blank status gives "calm|" followed by the placeholder.
    ArkTopBar(
        title = state.operatorName.ifBlank { "对话" },
        subtitle = if (state.mood.isBlank() && state.statusText.isBlank()) {
            if (state.isMockMode) "本地模拟 · 未配置 API" else "API 模式"
        } else {
            "${state.mood.ifBlank { "未知" }}|${state.statusText.ifBlank { "未知" }}"
        },
        navigation = {
            ArkIconButton(text = "返回", onClick = onBack)
        },
        actions = {
            // The avatar is only clickable when there is an operator to open.
            ArkTopBarAvatar(
                name = state.operatorName.ifBlank { "?" },
                avatarPath = state.operatorAvatar,
                onClick = onArchive.takeIf { state.operatorId != null },
            )
            if (state.operatorId != null) {
                // Shown under the same operatorId check that makes the avatar clickable, so both
                // entry points to the archive appear together.
                ArkIconButton(text = "档案", onClick = onArchive)
            }
        },
    )
}

// Content of the chat screen's scaffold: lays out the message list or error text, the composer,
// and the message action overlay, and wires their callbacks.
@Composable
internal fun chatScreenContent(
    state: ChatUiState,
    onRetry: () -> Unit,
    onOpenProfile: () -> Unit,
    onRegenerate: () -> Unit,
    onReasoningToggle: (String) -> Unit,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onModeChange: (String) -> Unit,
    onOpenTime: () -> Unit,
    selectionTargetState: MutableState<String?>,
    overlayMessageState: MutableState<UiMessage?>,
    sendMenuState: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    clipboard: androidx.compose.ui.platform.Clipboard,
    actionTargetState: MutableState<UiMessage?>,
    innerPadding: PaddingValues,
) {
        // The overlay is the Box's last child, so it is drawn over the column and its scrim covers
        // the list and the composer.
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
        ) {
            // imePadding lifts the list and the composer above the soft keyboard when it opens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding(),
            ) {
                // Unlike ChatScreen, an error replaces the list only when there are no messages at
                // all. With messages present, the list renders even if an error is set.
                if (state.error != null && state.messages.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            state.error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // Pending messages are appended after the confirmed ones, so they always sit
                    // at the bottom of the list.
                    MessageList(
                        messages = state.messages + state.pendingMessages,
                        retryAvailable = state.retryAvailable,
                        onRetry = onRetry,
                        operatorName = state.operatorName,
                        operatorAvatar = state.operatorAvatar,
                        doctorAvatar = state.doctorAvatar,
                        showReasoning = state.showReasoning,
                        historyCutoff = state.historyCutoff,
                        scrollTargetId = state.scrollTargetMessageId,
                        selectionTarget = readSelectionTargetId(selectionTargetState),
                        onSelectionTargetHandled = { setSelectionTargetId(selectionTargetState, null) },
                        onOpenProfile = onOpenProfile,
                        onRegenerate = onRegenerate,
                        onToggleReasoning = onReasoningToggle,
                        onRequestMenu = { message -> setOverlayMessage(overlayMessageState, message) },
                        modifier = Modifier.weight(1f),
                    )
                }

                // canPreSend is true when there is any text or any already-queued pending message,
                // so the queue can be flushed with an empty input. canSend needs non-blank text
                // and no reply in progress. Pre-send opens the send menu state here instead of
                // calling a callback directly.
                ArkChatComposer(
                    input = state.input,
                    isStreaming = state.isStreaming,
                    canPreSend = state.input.isNotBlank() || state.pendingMessages.isNotEmpty(),
                    onInput = onInputChange,
                    onSend = onSend,
                    onStop = onStop,
                    extraScene = state.extraScene,
                    composerMode = state.composerMode,
                    canSend = state.input.isNotBlank() && !state.isStreaming,
                    onPreSend = { setSendMenuOpen(sendMenuState, true) },
                    onSelectMode = onModeChange,
                    onOpenTime = onOpenTime,
                )
            }

            // Select-text is offered only for settled messages, meaning those that are neither
            // pending nor streaming.
            readOverlayMessage(overlayMessageState)?.let { message ->
                val canActivate = !message.isPending && !message.isStreaming
                // Delete only records the message in actionTargetState. Any confirmation step is
                // up to whoever observes that state.
                MessageActionOverlay(
                    canSelectText = canActivate,
                    onCopy = {
                        setOverlayMessage(overlayMessageState, null)
                        val clipData = ClipData.newPlainText("message", message.text)
                        scope.launch { clipboard.setClipEntry(ClipEntry(clipData)) }
                    },
                    onSelectText = {
                        setOverlayMessage(overlayMessageState, null)
                        setSelectionTargetId(selectionTargetState, message.id)
                    },
                    onDelete = {
                        setOverlayMessage(overlayMessageState, null)
                        setMessageActionTarget(actionTargetState, message)
                    },
                    onDismiss = { setOverlayMessage(overlayMessageState, null) },
                )
            }
        }
}

/**
 * Flags that depend on the whole list are computed once here and then handed to each row. Every
 * row reads the same snapshot.
 */
@Composable
private fun MessageList(
    modifier: Modifier,
    messages: List<UiMessage>,
    retryAvailable: Boolean,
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
    // Survives recomposition, so the auto-scroll in the effect below moves the same list state
    // each time.
    val listState = rememberLazyListState()
    val last = messages.lastOrNull()
    // Pending messages are skipped, so the action chips attach to the last message actually sent,
    // not to the queued messages at the tail.
    val lastConfirmed = messages.lastOrNull { !it.isPending }
    // True when a retry is possible and the newest confirmed message is the user's, meaning a
    // reply is still awaited. For example, [assistant, user] with retryAvailable set gives true.
    // If the last confirmed message is from the assistant, it gives false.
    val isStreaming = retryAvailable && lastConfirmed?.role == UiRole.USER
    // Looks at every message, not only the last one. A single error anywhere switches user rows
    // from resend to the agent-side retry chip.
    val alreadyRetriedOnce = messages.any { it.role == UiRole.ERROR }
    // Keyed on scrollTargetId, so a new target resets the flag. Being saveable, it survives
    // recreation, so the jump to the target happens only once.
    val scrollTargetHandled = rememberSaveable(scrollTargetId) { mutableStateOf(false) }
    // Reruns when a message is added or removed, and as the very last message's text or reasoning
    // grows. That keeps the view pinned to the bottom while a reply streams in.
    LaunchedEffect(messages.size, last?.text?.length, last?.reasoning?.length) {
        // Guards the scroll calls below, because lastIndex is -1 on an empty list.
        if (messages.isEmpty()) return@LaunchedEffect
        // The first run with an unhandled target jumps to that message, or to the bottom if its id
        // is not in the list. For example, a target at index 3 of 10 scrolls to 3. Returning early
        // skips the bottom scroll for that run only; later runs scroll to the end.
        if (scrollTargetId != null && !scrollTargetHandled.value) {
            val targetIndex = messages.indexOfFirst { it.id == scrollTargetId }
            listState.scrollToItem(if (targetIndex >= 0) targetIndex else messages.lastIndex)
            scrollTargetHandled.value = true
            return@LaunchedEffect
        }
        // Runs on every key change, so any new or growing message moves the list back to the
        // bottom, even if the user had scrolled up.
        listState.scrollToItem(messages.lastIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Message ids are the item keys. They must be unique across the confirmed and pending
        // lists combined, because LazyColumn rejects duplicate keys.
        items(messages, key = { it.id }) { message ->
            val isLast = message.id == lastConfirmed?.id
            // Time markers return early, so they never get a bubble, actions or a selection panel.
            if (message.role == UiRole.TIME) {
                TimeDivider(message.text)
                return@items
            }
            // Dimming applies only when a cutoff is set (above zero), the timestamp is known
            // (above zero) and falls before the cutoff, and the role is neither USER nor
            // ASSISTANT.
            val isOlderHistory = historyCutoff > 0L &&
                    message.createdAt > 0L &&
                    message.createdAt < historyCutoff &&
                    message.role != UiRole.USER &&
                    message.role != UiRole.ASSISTANT
            when {
                // Resend appears only on the last confirmed user message while a reply is awaited,
                // and only if no error message exists yet.
                message.role == UiRole.USER -> UserMessage(
                    message = message,
                    doctorAvatar = doctorAvatar,
                    showResend = isStreaming && isLast && !alreadyRetriedOnce,
                    onRetry = onRetry,
                    onLongPress = { onRequestMenu(message) },
                )
                // Error messages are drawn as agent bubbles with a failure label. Retry goes to
                // the last one once an error exists. Regenerate goes to the last one when no reply
                // is awaited.
                message.role == UiRole.ASSISTANT || message.role == UiRole.ERROR -> AiMessage(
                    message = message,
                    displayRole = roleForMessage(
                        from = operatorName,
                        raw = message.role.name,
                        failed = message.role == UiRole.ERROR,
                    ),
                    showReasoning = showReasoning,
                    operatorAvatar = operatorAvatar,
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
                    failed = message.role == UiRole.ERROR,
                    isOlderHistory = isOlderHistory,
                )
            }
            // The selection panel is drawn inside the same list item, directly under the message.
            // Dismissing it calls onSelectionTargetHandled, which in ChatScreen clears
            // selectedMessageId.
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

// Draws one chat message with its header, reasoning box, text segments, typing state and action chips.
@Composable
private fun MessageBubble(
    message: UiMessage,
    isLast: Boolean,
    showResend: Boolean,
    operatorName: String,
    operatorAvatar: String?,
    doctorAvatar: String?,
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
    // The focus manager and keyboard controller are read here so that a long press can drop focus
    // and hide the keyboard before the menu opens.
    val fm = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val isUser = message.role == UiRole.USER
    val isError = message.role == UiRole.ERROR
    val c = ArkTheme.colors

    // An exhaustive when over the four roles, so adding a role will not compile until a bubble
    // colour is chosen for it.
    val bubbleColor = when (message.role) {
        UiRole.USER -> c.primaryDim
        UiRole.ASSISTANT, UiRole.TIME -> c.surface
        UiRole.ERROR -> c.dangerFace
    }
    // User bubbles and agent bubbles get mirrored corner shapes.
    val shape = if (isUser) userBubbleShape() else agentBubbleShape()
    // 左侧类型条：失败 / 生成中 / 助手 各用一色，用户消息无。
    val stripeColor = when {
        isError -> c.danger
        message.role == UiRole.ASSISTANT && message.isStreaming -> c.run
        message.role == UiRole.ASSISTANT -> c.primary
        else -> Color.Unspecified
    }
    // The left edge stripe is drawn only when a stripe colour was chosen, so user and time bubbles
    // have no stripe.
    val side = if (stripeColor != Color.Unspecified) ArkEdge.Left else null
    // Shown for any streaming assistant message, even with empty reasoning, so the thinking header
    // appears before any reasoning text arrives.
    val showReasoningBlock = showReasoning && message.role == UiRole.ASSISTANT &&
            (message.isStreaming || message.reasoning.isNotBlank())
    // A strict greater-than against the cutoff. Callers that pass Long.MIN_VALUE disable this
    // check for every real timestamp.
    val showRegenerate = isLast && !isUser && !isError &&
            !message.isStreaming && message.createdAt > historyCutoff

    // 生成中按 ReplySegmenter 分段显示，完成后整段显示。
    val segments: List<String> = if (message.isStreaming) {
        // Segmentation is done again on every recomposition from the full text so far, so earlier
        // segments can change as more text arrives.
        ReplySegmenter.split(message.text)
    } else {
        listOf(message.text)
    }
    // 生成中在最后一段末尾追加块光标。
    val displaySegments = when {
        // For example, ["a", "b"] becomes ["a", "b▌"]. An empty segment list stays empty, and the
        // typing indicator is shown instead.
        !message.isStreaming || segments.isEmpty() -> segments
        else -> segments.dropLast(1) + (segments.last() + "▌")
    }
    // Only possible while streaming, because a finished message always yields one segment, even if
    // that segment is empty.
    val showTyping = displaySegments.isEmpty() && message.isStreaming

    // 选择目标指向本条时进入选择模式，并通知外层已处理。
    LaunchedEffect(selectionTarget) {
        // Keyed on the target, so the effect fires again when the target goes from null back to
        // this id. It reports the target as handled right away, so the outer state can clear it
        // without leaving selection mode.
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
        // pointerInput is keyed on message.id, so the gesture block restarts only when the id
        // changes, not when the text changes.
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

    // The whole row is aligned to the sender's side: end for the user, start for the agent.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // Agent bubbles get a clickable avatar on the left that opens the profile. User
            // bubbles get theirs on the right, further down.
            if (!isUser) {
                OperatorAvatar(
                    name = operatorName.ifBlank { "?" },
                    avatarPath = operatorAvatar,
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
                        // The user label is a fixed name. Agent bubbles show operatorName, which
                        // for AiMessage is already the resolved display role, with a fallback when
                        // it is blank.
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
                        // The expanded state comes from the message itself, so it survives
                        // recomposition and scrolling. Toggling reports the message id upward
                        // instead of changing local state.
                        ReasoningBox(
                            reasoning = message.reasoning,
                            expanded = message.reasoningExpanded,
                            streaming = message.isStreaming,
                            onToggle = { onToggleReasoning(message.id) },
                        )
                        Spacer(Modifier.height(4.dp))
                    }

                    // 分段气泡：每段一个独立气泡，段间留 6dp。
                    // 没有可显示的段且仍在生成时，只显示打字指示器。
                    if (showTyping) {
                        // Uses the same panel and stripe as a text segment, so the typing bubble
                        // looks like the reply it will become.
                        Box(
                            modifier = Modifier
                                .arkPanel(shape, bubbleColor, c.hair, edge = side, edgeColor = stripeColor)
                                .padding(horizontal = 10.dp, vertical = 11.dp),
                        ) { TypingIndicator() }
                    } else {
                        // Each segment is drawn as its own bubble with the same shape and stripe.
                        displaySegments.forEachIndexed { index, raw ->
                            // 情景模式下用户消息包上全角括号；以 （ 开头的段视为动作段。
                            val segment = if (isUser && message.sceneMode == "scene") {
                                "（${raw}）"
                            } else {
                                raw
                            }
                            // In scene mode every user segment is wrapped, so it always counts as
                            // an action. For example, raw "waves" becomes wrapped in full-width
                            // parentheses and is drawn in the primary colour.
                            val isAction = segment.startsWith("（")
                            // 未送达（isPending）时在左上角画一个运行色小方块。
                            Box(
                                modifier = Modifier
                                    .arkPanel(shape, bubbleColor, c.hair, edge = side, edgeColor = stripeColor)
                                    .padding(horizontal = 13.dp, vertical = 10.dp),
                            ) {
                                // Six dp square pinned to the top-left corner of each segment of a
                                // not-yet-delivered message.
                                if (message.isPending) {
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .size(6.dp)
                                            .background(c.run),
                                    )
                                }
                                // Selection is never enabled while streaming, even if selecting is
                                // set.
                                if (selecting && !message.isStreaming) {
                                    // A new selectionRound discards the previous selection state,
                                    // so each entry into selection mode starts with a fresh
                                    // selection.
                                    key(selectionRound) {
                                        val selectionState = rememberSelectionState()
                                        // Keyed on Unit inside the key block, so it runs once per
                                        // selection round.
                                        LaunchedEffect(Unit) {
                                            // 等一帧后再把选区置于开头，让系统生成选择手柄。
                                            withFrameNanos { }
                                            // A zero-length range at offset 0 places the selection
                                            // at the start of the segment.
                                            selectionState.select(TextRange(0, 0))
                                        }
                                        SelectionContainer(state = selectionState) {
                                            MessageMarkdown(
                                                text = segment,
                                                color = when {
                                                    isError -> c.danger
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
                                            // Same colour rules and style as the selectable
                                            // branch. The only difference is that this branch has
                                            // no SelectionContainer.
                                            isError -> c.danger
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
                            // Spacing goes between segments only, never after the last one.
                            if (index != displaySegments.lastIndex) {
                                Spacer(Modifier.height(6.dp))
                            }
                        }
                    }
                }
            }
            // The user avatar has a fixed name and no click action.
            if (isUser) {
                Spacer(Modifier.width(8.dp))
                OperatorAvatar(name = "我", avatarPath = doctorAvatar, size = 30.dp)
            }
        }

        // 选择模式下显示完成按钮。
        if (selecting) {
            // Only leaves selection mode. selectionRound is kept, so the next entry increments it
            // and gets a new state.
            ArkChip(
                text = "完成选取",
                modifier = Modifier.padding(top = 6.dp),
                onClick = { selecting = false },
            )
        }
        // At most one chip shows, in priority order: regenerate, then retry, then resend. Any
        // error message gets retry, last or not. Retry and resend both call onRetry.
        if (showRegenerate) {
            ArkChip(text = "重新生成", modifier = Modifier.padding(top = 6.dp), onClick = onRegenerate)
        } else if (isError) {
            ArkChip(text = "重试", modifier = Modifier.padding(top = 6.dp), onClick = onRetry)
        } else if (showResend) {
            ArkChip(text = "重发", modifier = Modifier.padding(top = 6.dp), onClick = onRetry)
        }
    }
}

/**
 * Each helper goes straight to the state's value. A write recomposes whatever read that state.
 */
private fun readBubbleFlag(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeBubbleFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readBubbleIndex(index: MutableState<Int>): Int = index.value
private fun writeBubbleIndex(index: MutableState<Int>, value: Int) {
    index.value = value
}

private fun selectBubbleMessage(select: (String) -> Unit, message: UiMessage) {
    select(message.id)
}

/**
 * Shows the streaming cursor in the run colour through streamingAnnotated. Pending messages are
 * indented by 10dp, and a selected message is dimmed to ink2.
 */
@Composable
private fun bubbleTextContent(
    streaming: String,
    colors: ArkColors,
    message: UiMessage,
    selected: Boolean,
) {
    Text(
        text = streamingAnnotated(streaming, colors.run),
        modifier = Modifier.padding(start = if (message.isPending) 10.dp else 0.dp),
        style = TextStyle(
            color = if (selected) colors.ink2 else colors.ink,
            fontSize = 14.5.sp,
            fontFamily = perchSans,
            lineHeight = 24.sp,
        ),
    )
}

/**
 * A full-width clickable row with padding, so the whole row is a tap target, not just the text.
 */
@Composable
private fun MenuAction(
    text: String,
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    val c = ArkTheme.colors
    Box(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            text,
            // An unspecified color falls back to the theme's ink color.
            color = if (color == Color.Unspecified) c.ink else color,
            style = TextStyle(fontSize = 13.sp, fontFamily = perchSans, letterSpacing = 0.08.em),
        )
    }
}

/*
 * Message action overlay: a scrim that dismisses on tap, with a panel of
 * copy, optional select-text and delete actions.
 */
@Composable
private fun MessageActionOverlay(
  canSelectText: Boolean,
  onCopy: () -> Unit,
  onSelectText: () -> Unit,
  onDelete: () -> Unit,
  onDismiss: () -> Unit,
) {
  // The interaction source is remembered and indication is null, so tapping the scrim dismisses
  // without a ripple.
  val dismissInteractions = remember { MutableInteractionSource() }
  // Resolved through Koin on each composition of the overlay.
  val sound = koinInject<UiSoundPlayer>()
  val colors = ArkTheme.colors
  Box(
    Modifier
      .fillMaxSize()
      .background(colors.scrim)
      .clickable(
        interactionSource = dismissInteractions,
        indication = null,
        onClick = onDismiss,
      ),
  ) {
    // Centred panel of fixed width. Taps on it never reach the scrim, so only taps outside it
    // dismiss.
    Box(
      Modifier
        .align(Alignment.Center)
        .width(210.dp)
        // Swallows taps so they don't reach the dismissing scrim
        .pointerInput(Unit) { detectTapGestures(onTap = { }) }
        .arkPanel(
          shape = dialogShape(ArkDimens.notchMd),
          fill = colors.surface,
          border = colors.hairStrong,
          borderWidth = ArkDimens.hairline,
        ),
    ) {
      Column(Modifier.padding(vertical = 6.dp)) {
        // The sound plays before onCopy, and onCopy closes the overlay in the callers.
        MenuAction("复制", onClick = {
          sound.play(UiSoundPlayer.Cue.COPY)
          onCopy()
        })
        // Select-text has no sound and appears only when the caller allows it.
        if (canSelectText) MenuAction("选取文本", onClick = onSelectText)
        // A colour is passed, so this row ignores MenuAction's ink fallback. The trailing lambda
        // is its onClick.
        MenuAction("删除", colors.danger) {
          sound.play(UiSoundPlayer.Cue.DELETE)
          onDelete()
        }
      }
    }
  }
}

// Collapsible panel with the model's reasoning; tapping it toggles the expanded state.
@Composable
private fun ReasoningBox(reasoning: String, expanded: Boolean, streaming: Boolean, onToggle: () -> Unit) {
    val c = ArkTheme.colors
    Box(
        Modifier.fillMaxWidth().arkPanel(cardShape(ArkDimens.notchMd), c.surface2, c.hair, ArkDimens.hairline),
    ) {
        // The whole header and body form one tap target, so tapping the reasoning text also
        // collapses it.
        Column(Modifier.clickable { onToggle() }.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label and its colour switch to the run colour while streaming.
                Text(
                    if (streaming) "思考中…" else "思考", modifier = Modifier.weight(1f),
                    color = if (streaming) c.run else c.ink2,
                    style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = perchSans, letterSpacing = 0.08.em),
                )
                Text(
                    if (expanded) "收起" else "展开", color = c.ink3,
                    style = TextStyle(fontSize = 10.sp, fontFamily = perchSans, letterSpacing = 0.08.em),
                )
            }
            // Collapsed boxes, and boxes with only blank reasoning, show just the header row.
            if (expanded && reasoning.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    reasoning,
                    style = TextStyle(color = c.ink2, fontSize = 11.sp, fontFamily = perchMono, lineHeight = 17.sp),
                )
            }
        }
    }
}

/**
 * Edits a free-form time description and returns it through onSave.
 */
@Composable
private fun TimeDialog(
    initial: String,
    usesCustomTime: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded from initial only when the dialog enters the composition. Later changes to initial
    // are not copied in while it is open, but each reopen starts again from the current value.
    var input by remember { mutableStateOf(initial) }
    val c = ArkTheme.colors

    // Dismiss discards edits. Only confirm reports a value.
    ArkDialog(
        title = "自设时间（剧情时间）",
        code = "DLG · 04 / TIME",
        confirmLabel = "保存",
        confirmSubLabel = "COMMIT",
        onDismiss = onDismiss,
        onConfirm = { onSave(input.trim()) },
    ) {
        // The help text depends on the time mode. In system-time mode the saved value is described
        // as having no effect.
        val tip = if (usesCustomTime) {
            "这是剧情内的当前时间，可写任意描述（如「深夜」「雨季」）。保存后仅对下一轮生效，收到回复后自动清空；留空表示由模型依据剧情推断。"
        } else {
            "当前为「系统时间」模式：提示词会带上现实日期与时刻，此值不会生效。如需按剧情推进时间，请先在档案页切换为「自设时间」。"
        }
        Text(
            tip,
            color = c.ink2,
            style = TextStyle(fontFamily = perchSans, fontSize = 11.sp, lineHeight = 17.sp),
        )
        Spacer(Modifier.height(12.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .arkPanel(userBubbleShape(ArkDimens.notchSm), c.surface2, c.hair, ArkDimens.hairline),
            contentAlignment = Alignment.TopStart,
        ) {
            // Single line. The decoration box draws a placeholder over the field while it is
            // empty.
            BasicTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                textStyle = TextStyle(color = c.ink, fontSize = 13.sp, fontFamily = perchSans),
                singleLine = true,
                cursorBrush = SolidColor(c.primary),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        if (input.isEmpty()) {
                            Text(
                                "时间描述（可留空）· 例如 深夜 / 雨季",
                                color = c.ink3,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = TextStyle(fontFamily = perchSans, fontSize = 13.sp),
                            )
                        }
                        // The inner field must be called inside decorationBox, or the editable
                        // text is not drawn at all.
                        inner()
                    }
                },
            )
        }
        Spacer(Modifier.height(6.dp))
        // Overwrites whatever was typed with the current local time, formatted by TIME_FORMATTER.
        ArkTextAction("填入当前时间", onClick = {
            input = LocalDateTime.now().format(TIME_FORMATTER)
        })
    }
}

/**
 * Wraps per-row rendering as a composable function value of (scope, index). The index is looked up
 * in items and cast to UiMessage, so every index it is called with must point at a UiMessage, or
 * the cast throws.
 */
private class MessageItemContent(
    private val items: List<Any>,
    private val messages: List<UiMessage>,
    private val hasError: Boolean,
    private val needsResend: Boolean,
    private val last: UiMessage?,
    private val operatorName: String,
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
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index points into items, while the last-message checks below use messages and last,
        // so the lists must agree on ids.
        val msg = items[index] as UiMessage
        // Unlike AiMessage and UserMessage, this passes selectionTarget through, so the bubble's
        // own selection mode can start from here. Resend needs no error, a resend flag, and this
        // message being last.
        MessageBubble(
            message = msg,
            isLast = msg.id == messages.lastOrNull()?.id,
            showResend = !hasError && needsResend && msg.id == last?.id,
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

/** 输入区可展开的面板：目前只有对话 / 场景模式面板。 */
private enum class ComposerPanel { MODE }

/** 横幅与提示块共用的切角形状。 */
private val BubbleShape: Shape = cardShape(ArkDimens.notchSm)

/**
 * 底部发送区：自设时间与模式切换的芯片行、展开的模式面板，以及输入框、发送 / 停止、预发送（[ArkChatComposer]）。
 * extraScene 为场景开关：关闭时不提供模式面板。
 */
@Composable
private fun SendDock(
    timeMode: String,
    customTime: String,
    input: String,
    isSending: Boolean,
    extraScene: Boolean,
    activePanel: ComposerPanel?,
    onTogglePanel: (ComposerPanel) -> Unit,
    onClosePanel: () -> Unit,
    onTimeClick: () -> Unit,
    onSelectComposerMode: (String) -> Unit,
    onInput: (String) -> Unit,
    onPreSend: () -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
) {
    // The dock background uses the screen colour, so the list does not show through behind the
    // chips.
    val c = ArkTheme.colors
    Column(Modifier.fillMaxWidth().background(c.bg)) {
        // The chip row appears only when at least one of its chips applies, so no empty padded row
        // is drawn.
        if (timeMode == "custom" || extraScene) {
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // 自设时间模式下显示本轮将带上的剧情时间，点按打开时间对话框。
                if (timeMode == "custom") {
                    // Shows the text saved for the next turn, or a placeholder when it is blank.
                    // It is always drawn in the active style.
                    ArkChip(text = customTime.ifBlank { "剧情时间 · 未设定" }, active = true, onClick = onTimeClick)
                }
                if (extraScene) {
                    // Shows selected while the mode panel is open. Tapping again closes it through
                    // ChatScreen's toggle.
                    ArkChip(
                        text = "对话 / 场景",
                        selected = activePanel == ComposerPanel.MODE,
                        onClick = { onTogglePanel(ComposerPanel.MODE) },
                    )
                }
            }
        }
        // Choosing a mode reports it and then closes the panel, so the panel is open for one
        // choice only.
        if (extraScene && activePanel == ComposerPanel.MODE) {
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ArkChip(text = "对话", onClick = {
                    onSelectComposerMode(ComposerMode.DIALOGUE)
                    onClosePanel()
                })
                ArkChip(text = "场景", onClick = {
                    onSelectComposerMode(ComposerMode.SCENE)
                    onClosePanel()
                })
            }
        }
        // The composer is always given extraScene false and the dialogue mode, so mode switching
        // here goes through the chip row above. canPreSend uses the same rule as canSend:
        // non-blank text and no reply in progress.
        ArkChatComposer(
            input = input,
            isStreaming = isSending,
            canSend = input.isNotBlank() && !isSending,
            onInput = onInput,
            onSend = onSend,
            onStop = onStop,
            extraScene = false,
            composerMode = ComposerMode.DIALOGUE,
            canPreSend = input.isNotBlank() && !isSending,
            onOpenTime = onTimeClick,
            onSelectMode = onSelectComposerMode,
            onPreSend = onPreSend,
        )
    }
}

/** 气泡身份标签：失败消息标为「通讯中断」，其余用发送方名字，名字为空时退回原始角色名。 */
private fun roleForMessage(from: String, raw: String, failed: Boolean): String = when {
    // A failure label wins over any name. For example, from "" and raw "ASSISTANT" with failed
    // false gives "ASSISTANT".
    failed -> "通讯中断"
    from.isNotBlank() -> from
    else -> raw
}

/** 干员（或失败）消息：沿用 [MessageBubble] 的气泡、思考块、长按菜单与操作按钮。 */
@Composable
private fun AiMessage(
    message: UiMessage,
    displayRole: String,
    showReasoning: Boolean,
    operatorAvatar: String?,
    doctorAvatar: String?,
    onOpenProfile: () -> Unit,
    showActions: Boolean,
    isStreaming: Boolean,
    canRetry: Boolean,
    canRegenerate: Boolean,
    onRetry: () -> Unit,
    onRegenerate: () -> Unit,
    onLongPress: () -> Unit,
    onToggleReasoning: () -> Unit,
) {
    // A message is marked streaming when the list says a reply is awaited, so segmenting and the
    // cursor apply. Regenerate needs both showActions and canRegenerate, because they are combined
    // into isLast.
    MessageBubble(
        message = if (isStreaming) message.copy(isStreaming = true) else message,
        isLast = showActions && canRegenerate,
        showResend = canRetry,
        operatorName = displayRole,
        operatorAvatar = operatorAvatar,
        doctorAvatar = doctorAvatar,
        showReasoning = showReasoning,
        // 是否可重新生成已由 canRegenerate 决定，这里不再按截断点过滤。
        historyCutoff = Long.MIN_VALUE,
        selectionTarget = null,
        onSelectionTargetHandled = {},
        onOpenProfile = onOpenProfile,
        onRetry = onRetry,
        onRegenerate = onRegenerate,
        onToggleReasoning = { onToggleReasoning() },
        onRequestMenu = { onLongPress() },
    )
}

/** 博士（用户）消息：沿用 [MessageBubble]，右对齐，情景模式加全角括号，预发送带标记，长按弹出菜单。 */
@Composable
private fun UserMessage(
    message: UiMessage,
    doctorAvatar: String?,
    showResend: Boolean,
    onRetry: () -> Unit,
    onLongPress: () -> Unit,
) {
    // isLast is false, so a user bubble never shows regenerate. Its label is fixed, so the empty
    // operatorName is never displayed.
    MessageBubble(
        message = message,
        isLast = false,
        showResend = showResend,
        operatorName = "",
        operatorAvatar = null,
        doctorAvatar = doctorAvatar,
        showReasoning = false,
        historyCutoff = Long.MIN_VALUE,
        selectionTarget = null,
        onSelectionTargetHandled = {},
        onOpenProfile = {},
        onRetry = onRetry,
        onRegenerate = {},
        onToggleReasoning = {},
        onRequestMenu = { onLongPress() },
    )
}

/** 系统事件：居中的小字；失败用危险色，已归档（截断点之前）的历史减淡。 */
@Composable
private fun SystemEvent(message: String, failed: Boolean, isOlderHistory: Boolean) {
    val c = ArkTheme.colors
    // Older history is drawn at half opacity. Everything else is drawn fully opaque.
    Box(Modifier.fillMaxWidth().alpha(if (isOlderHistory) 0.5f else 1f), contentAlignment = Alignment.Center) {
        Text(
            message,
            color = if (failed) c.danger else c.ink3,
            style = TextStyle(fontFamily = perchSans, fontSize = 11.sp, letterSpacing = 0.06.em),
        )
    }
}

/** 时间分隔：两侧细线，中间是时间文字。 */
@Composable
private fun TimeDivider(text: String) {
    val c = ArkTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The two weighted lines get equal shares of the leftover width, which keeps the text
        // centred.
        Box(Modifier.weight(1f).height(ArkDimens.hairline).background(c.hair))
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp),
            color = c.ink3,
            style = TextStyle(fontFamily = perchData, fontSize = 10.sp, letterSpacing = 0.1.em),
        )
        Box(Modifier.weight(1f).height(ArkDimens.hairline).background(c.hair))
    }
}

/** 选取文本面板：在消息下方以可选择的文字重排整条消息，点「完成选取」关闭。 */
@Composable
private fun MessageSelectionMenu(
    message: UiMessage,
    operatorName: String,
    operatorAvatar: String?,
    doctorAvatar: String?,
    onDismiss: () -> Unit,
) {
    val c = ArkTheme.colors
    val isUser = message.role == UiRole.USER
    // Shows the whole unsegmented message text, without markdown or scene parentheses, inside its
    // own SelectionContainer.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .arkPanel(cardShape(ArkDimens.notchSm), c.surface2, c.hair)
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar and name are picked by role, mirroring the bubble's sender.
            OperatorAvatar(
                name = if (isUser) "我" else operatorName.ifBlank { "?" },
                avatarPath = if (isUser) doctorAvatar else operatorAvatar,
                size = 22.dp,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "选取文本",
                modifier = Modifier.weight(1f),
                color = c.ink3,
                style = TextStyle(fontFamily = perchSans, fontSize = 10.sp, letterSpacing = 0.08.em),
            )
            ArkChip(text = "完成选取", onClick = onDismiss)
        }
        Spacer(Modifier.height(6.dp))
        SelectionContainer {
            Text(message.text, color = c.ink, style = TextStyle(fontFamily = perchSans, fontSize = 14.sp, lineHeight = 21.sp))
        }
    }
}

/** 消息正文：渲染 **粗体** 与 `代码` 两种行内标记，其余文字原样显示。 */
@Composable
private fun MessageMarkdown(text: String, color: Color, style: TextStyle) {
    Text(text = inlineMarkdown(text), color = color, style = style)
}

/**
 * Group 1 is a lazy bold run, the shortest text between double asterisks, which cannot cross a
 * line break. Group 2 is inline code, one or more non-backtick chars. Markers without a partner
 * stay as literal text.
 */
private val INLINE_MARKDOWN = Regex("""\*\*(.+?)\*\*|`([^`]+)`""")

/**
 * Walks the matches in order. start marks the end of the last match consumed, and the plain text
 * between matches is copied unchanged. For example, "a **b** `c`" becomes "a ", bold "b", " ",
 * then "c" in mono, with all markers dropped.
 */
private fun inlineMarkdown(text: String): AnnotatedString = buildAnnotatedString {
    var start = 0
    INLINE_MARKDOWN.findAll(text).forEach { match ->
        append(text.substring(start, match.range.first))
        val bold = match.groups[1]
        if (bold != null) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold.value) }
        } else {
            // When group 1 is null, the match came from the second alternative, so group 2 is
            // present and the non-null assertion holds.
            withStyle(SpanStyle(fontFamily = perchMono)) { append(match.groups[2]!!.value) }
        }
        // Moves past the closing marker. range.last is inclusive, hence the +1.
        start = match.range.last + 1
    }
    // Copies whatever follows the last match. With no matches, this is the whole text.
    append(text.substring(start))
}

// Screen-state helpers of chatScreenContent: each reads or writes one MutableState it is handed.
private fun readSelectionTargetId(target: MutableState<String?>): String? = target.value

private fun setSelectionTargetId(target: MutableState<String?>, id: String?) {
    target.value = id
}

private fun readOverlayMessage(overlay: MutableState<UiMessage?>): UiMessage? = overlay.value

private fun setOverlayMessage(overlay: MutableState<UiMessage?>, message: UiMessage?) {
    overlay.value = message
}

private fun setMessageActionTarget(target: MutableState<UiMessage?>, message: UiMessage?) {
    target.value = message
}

/**
 * chatScreenContent's pre-send action opens the send menu through this helper.
 */
private fun setSendMenuOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}
