/*
 * Renders the conversation list: a top bar with a two-entry creation menu, a search entry, and
 * either a status message or a lazy list of swipeable rows. The screen keeps one piece of shared
 * state, the id of the row whose actions are revealed. Each row reports open or closed through a
 * callback, and the screen turns that into a per-row open flag, so opening one row makes every
 * other row animate shut. Pin, hide, click, search and menu choices go out through the screen's
 * callbacks. formatRelativeTime turns each row's last-activity timestamp into a short relative
 * label or a month-day date.
 */
package cn.norberio.perch.ui.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.model.ConversationSummary
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.components.OperatorAvatar
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.dialogShape
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Conversation list with a search entry, a new-conversation menu and
 * swipeable rows revealing pin and hide actions.
 */
@Composable
fun ConversationListScreen(
    state: ConversationListUiState,
    onConversationClick: (String) -> Unit,
    onNewConversation: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenCustomOperator: () -> Unit,
    onTogglePin: (String, Boolean) -> Unit,
    onHide: (String) -> Unit,
) {
    // Id of the row whose swipe actions are currently revealed.
    var openConversationId by remember { mutableStateOf<String?>(null) }
    // Controls the dropdown. Only the plus button sets it to true; dismissing the menu or picking
    // either item sets it back to false.
    var menuExpanded by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            ArkTopBar(
                title = "对话",
                subtitle = "CONVERSATIONS",
                actions = {
                    Box {
                        ArkIconButton(text = "＋", onClick = { menuExpanded = true })
                        // Anchored by the surrounding Box, so the menu opens at the plus button
                        // rather than at the top bar's edge.
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                            shape = dialogShape(ArkDimens.notchMd),
                            containerColor = ArkTheme.colors.surface,
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                            border = BorderStroke(ArkDimens.hairline, ArkTheme.colors.hairStrong),
                        ) {
                            // Clears menuExpanded before calling the callback, so the menu is
                            // already closed when navigation happens.
                            DropdownMenuItem(
                                text = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(15.dp))
                                        Spacer(Modifier.width(10.dp))
                                        Text("启动干员会话", style = TextStyle(fontFamily = perchSans, letterSpacing = 0.04.em))
                                    }
                                },
                                onClick = {
                                    menuExpanded = false
                                    onNewConversation()
                                },
                            )
                            // Follows the same close-then-call order as the first item, but routes
                            // to onOpenCustomOperator.
                            DropdownMenuItem(
                                text = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            "✦",
                                            style = TextStyle(
                                                fontFamily = perchData,
                                                fontSize = 15.sp,
                                                color = ArkTheme.colors.primary,
                                            ),
                                        )
                                        Spacer(Modifier.width(10.dp))
                                        Text("自定义干员", style = TextStyle(fontFamily = perchSans, letterSpacing = 0.04.em))
                                    }
                                },
                                onClick = {
                                    menuExpanded = false
                                    onOpenCustomOperator()
                                },
                            )
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            SearchEntry(onOpenSearch)
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The loading flag is consulted only while the list is empty. A refresh over
                // existing data keeps showing the rows, and an empty finished load shows the hint
                // to pick an operator.
                if (state.conversations.isEmpty()) {
                    Text(
                        text = if (state.isLoading) "正在读取会话…" else "还没有对话，去干员列表挑一位开始吧。",
                        modifier = Modifier.align(Alignment.Center),
                        color = ArkTheme.colors.ink3,
                        style = TextStyle(fontSize = 13.sp, fontFamily = perchSans, letterSpacing = 0.04.em),
                    )
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying items by id keeps each row's remembered swipe offset attached to
                        // its conversation when pinning or new activity reorders the list. The
                        // onOpenChange lambda stores this row's id when it opens and null when it
                        // closes. For example, with row A open, ending a drag on row B that
                        // settles closed also clears A's id, so A slides shut too. onPin always
                        // sends the inverse of the current pinned flag.
                        items(state.conversations, key = { it.id }) { conversation ->
                            SwipeConversationRow(
                                conversation = conversation,
                                open = conversation.id == openConversationId,
                                onOpenChange = { open -> openConversationId = if (open) conversation.id else null },
                                onClick = { onConversationClick(conversation.id) },
                                onPin = { onTogglePin(conversation.id, !conversation.pinned) },
                                onHide = { onHide(conversation.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a tappable bar that only forwards taps to onClick. The search field itself is not here.
 */
@Composable
private fun SearchEntry(onClick: () -> Unit) {
    val colors = ArkTheme.colors
    // Modifier order matters here. The first padding acts as an outer margin, arkPanel draws the
    // panel inside it, clickable covers just the panel, and the last padding spaces the content
    // within the panel.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .arkPanel(cardShape(ArkDimens.notchSm), colors.surface2, colors.hair, ArkDimens.hairline)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.ink3,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "搜索干员或聊天记录",
            color = colors.ink3,
            style = TextStyle(fontSize = 13.sp, fontFamily = perchSans, letterSpacing = 0.04.em),
        )
    }
}

/** Row that slides left to reveal pin and hide actions behind it. */
@Composable
internal fun SwipeConversationRow(
    conversation: ConversationSummary,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onPin: () -> Unit,
    onHide: () -> Unit,
) {
    // Density is needed because drag deltas and Animatable offsets are in pixels while the layout
    // is specified in dp.
    val density = LocalDensity.current
    // 144dp equals the two 72dp action buttons, so a fully open row exposes exactly both actions.
    val widthPx = with(density) { 144.dp.toPx() }
    // A release must pass 40% of the action width to open the row. At density 2.0, widthPx is 288
    // and the threshold is 115.2, so ending at -120px opens and ending at -100px closes.
    val threshold = widthPx * 0.4f
    // Negative values slide the row left. The Animatable is recreated at 0 if the composable is
    // reused for a different conversation id.
    val offsetX = remember(conversation.id) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Keeps the visual offset in step with the open flag set by the parent. This is how a row
    // closes when another row opens or an action is taken. It reruns only when open actually
    // changes.
    LaunchedEffect(open) {
        offsetX.animateTo(if (open) -widthPx else 0f)
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // matchParentSize gives the actions the foreground row's height without affecting
        // measurement. Arrangement.End places them at the right edge, which is the area uncovered
        // as the foreground slides left.
        Row(modifier = Modifier.matchParentSize(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Labels the button with the action a tap will take (pin or unpin), then closes the
            // row after handing off the pin toggle.
            ConversationAction(
                text = if (conversation.pinned) "取消置顶" else "置顶",
                background = ArkTheme.colors.primary,
                contentColor = ArkTheme.colors.primaryInk,
                modifier = Modifier.width(72.dp).fillMaxHeight(),
                onClick = {
                    onPin()
                    onOpenChange(false)
                },
            )
            ConversationAction(
                text = "隐藏",
                background = ArkTheme.colors.surface3,
                contentColor = ArkTheme.colors.ink2,
                modifier = Modifier.width(72.dp).fillMaxHeight(),
                onClick = {
                    onHide()
                    onOpenChange(false)
                },
            )
        }

        // The opaque background hides the actions while the offset is 0. Reading offsetX inside
        // the offset lambda applies the animation during layout without recomposing the row
        // content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.background)
                .pointerInput(conversation.id) {
                    // Each drag event launches its own snapTo. Clamping to between -widthPx and 0
                    // stops the row from moving right of its rest position or further left than
                    // the action width.
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { _, dragAmount ->
                            scope.launch {
                                offsetX.snapTo((offsetX.value + dragAmount).coerceIn(-widthPx, 0f))
                            }
                        },
                        onDragCancel = {
                            scope.launch { offsetX.animateTo(0f) }
                        },
                        onDragEnd = {
                            val shouldOpen = offsetX.value < -threshold
                            onOpenChange(shouldOpen)
                            scope.launch {
                                // Settling is also done here because the LaunchedEffect does not
                                // rerun when open stays the same. One case is dragging an
                                // already-open row partway and releasing it past the threshold.
                                offsetX.animateTo(if (shouldOpen) -widthPx else 0f)
                            }
                        },
                    )
                },
        ) {
            // A tap opens the conversation only when the row is fully at rest. While it is open or
            // mid-swipe, a tap closes it instead. The lambda ignores the id that ConversationRow
            // passes and uses the captured onClick.
            ConversationRow(
                conversation = conversation,
                onClick = {
                    if (offsetX.value == 0f) {
                        onClick()
                    } else {
                        onOpenChange(false)
                        scope.launch { offsetX.animateTo(0f) }
                    }
                },
            )
        }
    }
}

/**
 * The caller's modifier supplies the size. The background is applied before clickable, so the
 * whole colored block is the touch target.
 */
@Composable
private fun ConversationAction(
    text: String,
    background: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier.background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps longer labels, such as the unpin text, from wrapping inside the fixed
        // 72dp width.
        Text(
            text = text,
            color = contentColor,
            maxLines = 1,
            style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, letterSpacing = 0.10.em),
        )
    }
}

/**
 * Pinned conversations get a dim primary tint, a solid accent strip at the left edge, and 2dp less
 * start padding. Unpinned rows draw on a transparent background.
 */
@Composable
private fun ConversationRow(conversation: ConversationSummary, onClick: (String) -> Unit) {
    val colors = ArkTheme.colors
    Box(
        modifier = Modifier.fillMaxWidth().background(if (conversation.pinned) colors.primaryDim else Color.Transparent),
    ) {
        if (conversation.pinned) {
            // Aligned to CenterStart and filling the height, the strip spans the full left edge of
            // the row.
            Box(modifier = Modifier.align(Alignment.CenterStart).width(ArkDimens.accentEdge).fillMaxHeight().background(colors.primary))
        }
        // clickable sits on this Row inside the outer Box, and the padding comes after it, so the
        // padded area is also tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onClick(conversation.id) })
                .padding(
                    start = if (conversation.pinned) 14.dp else 16.dp,
                    end = 16.dp,
                    top = 11.dp,
                    bottom = 11.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OperatorAvatar(
                name = conversation.operatorName,
                avatarPath = conversation.avatarPath,
                size = 44.dp,
                shape = cardShape(ArkDimens.notchMd),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the name and preview take the leftover width, so both ellipsize
            // before they can push the badge and time off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = conversation.operatorName,
                    color = colors.ink,
                    style = TextStyle(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = perchSans,
                        letterSpacing = 0.03.em,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // ifBlank substitutes a placeholder for empty or whitespace-only previews, so the
                // second line always has content.
                Text(
                    text = conversation.lastText.ifBlank { "（暂无消息）" },
                    color = colors.ink3,
                    style = TextStyle(fontSize = 11.sp, fontFamily = perchSans, letterSpacing = 0.02.em),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge appears only for positive counts, so zero or negative counts show
                // nothing.
                if (conversation.unreadCount > 0) {
                    UnreadBadge(count = conversation.unreadCount)
                }
                // Renders an empty label when lastActiveAt is zero or negative, because
                // formatRelativeTime returns an empty string for those.
                Text(
                    text = formatRelativeTime(conversation.lastActiveAt),
                    color = colors.ink3,
                    style = TextStyle(fontSize = 10.sp, fontFamily = perchData, letterSpacing = 0.06.em),
                )
            }
        }
    }
}

@Composable
private fun UnreadBadge(count: Int) {
    val colors = ArkTheme.colors
    // A fixed 16dp height with a 16dp minimum width gives a single digit a square badge. Longer
    // text widens it horizontally through the 4dp side padding.
    Box(
        modifier = Modifier
            .height(16.dp)
            .defaultMinSize(minWidth = 16.dp)
            .arkPanel(
                cardShape(3.dp),
                colors.danger,
                Color.Unspecified,
            )
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 are capped in the label: 100 and 5000 both render as "99+", while 42
        // renders as "42".
        Text(
            text = if (count > 99) "99+" else count.toString(),
            color = Color.White,
            style = TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = perchData),
        )
    }
}

/**
 * The now parameter lets callers fix the reference time. A timestamp in the future gives a
 * negative elapsed value, which falls under the one-minute check and reads as just now.
 */
fun formatRelativeTime(at: Long, now: Long = System.currentTimeMillis()): String {
    if (at <= 0L) return ""
    val elapsed = now - at
    if (elapsed < TimeUnit.MINUTES.toMillis(1)) return "刚刚"
    // Integer division floors the result. For example, 150000ms elapsed gives 2 minutes, and
    // anything from one hour up falls through to the next check.
    if (elapsed < TimeUnit.HOURS.toMillis(1)) return "${elapsed / TimeUnit.MINUTES.toMillis(1)} 分钟前"
    // Elapsed times from one hour up to just under 24 hours are floored to whole hours, so
    // 5,400,000ms (90 minutes) shows as 1 hour ago.
    if (elapsed < TimeUnit.DAYS.toMillis(1)) return "${elapsed / TimeUnit.HOURS.toMillis(1)} 小时前"
    // From 24 hours on, only a month-day date is shown, with no year.
    return dayFormatter.format(Instant.ofEpochMilli(at))
}

/**
 * Built once, at first use of this file's top-level members. The system zone is captured at that
 * point, and later zone changes are not reflected.
 */
private val dayFormatter = DateTimeFormatter.ofPattern("MM-dd").withZone(ZoneId.systemDefault())
