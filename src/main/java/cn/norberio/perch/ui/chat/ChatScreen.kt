package cn.norberio.perch.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkLoader
import cn.norberio.perch.ui.theme.AppType
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Minute precision, 24-hour clock, e.g. 2:05 PM on the fifth day of the third month of a year is
 * shown as yyyy-03-05 14:05.
 */
private val TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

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
    // These dialog, selection and panel states are remembered per composition and are lost on
    // configuration change, unlike the fields of ChatUiState.
    var showTimeDialog by remember { mutableStateOf(false) }
    var pendingDeleteMessage by remember { mutableStateOf<UiMessage?>(null) }
    var selectedMessageId by remember { mutableStateOf<String?>(null) }
    var composerPanel by remember { mutableStateOf<ComposerPanel?>(null) }
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit so the visible callback fires once when the screen enters composition and the
    // hidden callback fires once when it leaves, not on every recomposition.
    DisposableEffect(Unit) {
        onScreenVisible()
        onDispose { onScreenHidden() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // A blank bot name falls back to "Bot"; the same fallback is passed to
                        // each bubble so the header and bubbles agree.
                        Text(
                            text = state.botName.ifBlank { "Bot" },
                            style = AppType.screenTitle.copy(fontSize = 16.sp)
                        )
                        Text(
                            text = state.chatId,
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
            // The error banner sits above the list and retries on tap; it appears whether or not
            // messages are loaded.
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

            // An empty list shows either the load-failure text or a loader, chosen by whether an
            // error is set, so a chat with no messages and no error keeps showing the loader.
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
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        horizontal = 12.dp,
                        vertical = 8.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // Messages are keyed by id, so ids must be unique within the list or
                    // LazyColumn throws; stable keys also keep bubble state attached across
                    // inserts.
                    items(state.messages, key = { it.id }) { message ->
                        MessageBubble(
                            message = message,
                            botName = state.botName.ifBlank { "Bot" },
                            isLatest = message.id == state.messages.lastOrNull()?.id,
                            selected = selectedMessageId == message.id,
                            composerActive = composerPanel != null,
                            onSelect = {
                                composerPanel = null
                                selectedMessageId = message.id
                            },
                            onCopy = {
                                scope.launch {
                                    clipboard.setClipEntry(
                                        androidx.compose.ui.platform.ClipEntry(
                                            android.content.ClipData.newPlainText(
                                                "message",
                                                message.content
                                            )
                                        )
                                    )
                                }
                                selectedMessageId = null
                            },
                            onRegenerate = {
                                selectedMessageId = null
                                composerPanel = null
                                onRegenerate()
                            },
                            onToggleReasoning = { onToggleReasoning(message.id) },
                            onDelete = {
                                composerPanel = null
                                pendingDeleteMessage = message
                            }
                        )
                    }
                }
            }

            SendDock(
                timeMode = state.timeMode,
                customTime = state.customTime,
                input = state.input,
                isSending = state.isSending,
                streamingEnabled = state.streamingEnabled,
                activePanel = composerPanel,
                onTogglePanel = { panel ->
                    selectedMessageId = null
                    composerPanel = if (composerPanel == panel) null else panel
                },
                onClosePanel = { composerPanel = null },
                onTimeClick = { showTimeDialog = true },
                onSetDirectMode = onSelectComposerMode,
                onInput = onInput,
                onPreSend = onPreSend,
                onSend = onSend,
                onStop = onStop
            )
        }
    }

    // The dialog is told whether custom mode is active by comparing the mode string with "custom";
    // it closes only through dismiss or after the new time is handed to the caller.
    if (showTimeDialog) {
        TimeDialog(
            customTime = state.customTime,
            isCustomMode = state.timeMode == "custom",
            onDismiss = { showTimeDialog = false },
            onConfirm = {
                onCustomTimeChange(it)
                showTimeDialog = false
            }
        )
    }

    // Copied to a local val so the smart cast to non-null holds inside the dialog lambdas, which
    // read the id and pending flag after the state could have been cleared.
    val deleteMessage = pendingDeleteMessage
    if (deleteMessage != null) {
        ArkDialog(
            title = if (deleteMessage.isPending) "删除这条预发送消息？" else "删除这个气泡？",
            onDismiss = { pendingDeleteMessage = null },
            eyebrow = "CONFIRM · DELETE MESSAGE",
            confirmLabel = "删除",
            confirmHint = "DELETE",
            onConfirm = {
                onDeleteMessage(deleteMessage.id, deleteMessage.isPending)
                pendingDeleteMessage = null
            },
            dangerous = true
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
}

// Colours the trailing cursor glyph that marks a message still being streamed.
private fun streamingAnnotated(text: String, cursorColor: Color): AnnotatedString {
    // Text without the trailing cursor is returned as a plain string with no spans; an empty
    // string also takes this path.
    if (!text.endsWith("▌")) return AnnotatedString(text)
    return buildAnnotatedString {
        // Drops exactly one character, the cursor glyph, which is a single UTF-16 char, so the
        // rest of the text is appended unchanged and only the cursor gets the colour.
        append(text.dropLast(1))
        withStyle(SpanStyle(color = cursorColor)) { append("▌") }
    }
}
