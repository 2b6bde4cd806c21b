/*
 * Builds the statistics and profile screen as a scrolling column. From top to bottom it shows an
 * identity row, dismissible notice and persona-error rows, four metric cards and two entry cards.
 * All data comes from StatsUiState, and every action goes back out through a callback. The screen
 * keeps only local UI state: whether the avatar picker and persona sheet are open, and a tap
 * counter that opens the log after rapid taps on a section title. The avatar picker, persona sheet
 * and switch-confirmation dialog are emitted after the Scaffold. Each one depends on its own flag
 * or on state.pendingSwitchId.
 */
package cn.norberio.perch.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.em
import cn.norberio.perch.R
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.DoubleConfirmDialog
import cn.norberio.perch.ui.components.OperatorAvatar
import cn.norberio.perch.ui.persona.PersonaSheet
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.perchDisplay
import cn.norberio.perch.ui.theme.perchSans
import java.text.NumberFormat
import java.util.Locale

/**
 * Number of taps on the "关键指标" title needed to call onOpenLog. Each tap must follow the previous
 * one within LOG_TAP_TIMEOUT_MS, or counting starts over at 1.
 */
private const val LOG_TAP_REQUIRED: Int = 7
/**
 * The timeout limits the gap between two consecutive taps, not the whole sequence. Seven taps
 * 1,000 ms apart take 6 s in total and still open the log, because no single gap exceeds 1,200 ms.
 */
private const val LOG_TAP_TIMEOUT_MS: Long = 1_200L

/**
 * Holds no business data of its own, so the caller must update state for any change to show. For
 * example, the notice row only disappears once the caller sets state.notice to null after
 * onDismissNotice.
 */
@Composable
fun StatsScreen(
    state: StatsUiState,
    onSelectDoctorAvatar: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenCompendium: () -> Unit,
    onOpenLog: () -> Unit,
    // 人格切换入口 / 面板 / 生成中切换的二次确认。
    onSwitchPersona: (String) -> Unit,
    onConfirmSwitch: () -> Unit,
    onCancelSwitch: () -> Unit,
    onCreatePersona: (String, String) -> Unit,
    onRenamePersona: (String, String) -> Unit,
    onDeletePersona: (String) -> Unit,
    onDismissPersonaError: () -> Unit,
    onDismissNotice: () -> Unit,
) {
    // Only the avatar click sets this flag, and that click is wired only when avatar paths exist.
    // A pick or a dismiss clears it.
    var showDoctorPicker by remember { mutableStateOf(false) }
    var showPersonaSheet by remember { mutableStateOf(false) }
    // The counter and the last-tap time are kept with remember, not rememberSaveable, so a
    // configuration change resets the tap sequence. Because lastLogTapMs starts at 0, the first
    // tap always exceeds the timeout and the count restarts from zero.
    var logTapCount by remember { mutableIntStateOf(0) }
    var lastLogTapMs by remember { mutableLongStateOf(0L) }

    Scaffold(
        topBar = { StatsScreenTopBar() },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 身份行——头像 · 人格名 · API/本地模式状态文案。
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 有可选头像时点头像打开选择框。
                OperatorAvatar(
                    name = "博士",
                    avatarPath = state.doctorAvatar,
                    size = 64.dp,
                    onClick = if (state.doctorAvatarPaths.isNotEmpty()) {
                        { showDoctorPicker = true }
                    } else {
                        // With no avatar paths the avatar gets a null handler, so showDoctorPicker
                        // cannot be set and the picker never opens on an empty list.
                        null
                    },
                )
                Spacer(Modifier.width(12.dp))
                // The weighted column takes all width left over after the avatar, so the "切换"
                // action stays at the row's right end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // The name falls back to "博士" both when there is no active persona and when
                    // its name is empty or only whitespace.
                    Text(
                        text = state.activePersona?.name?.takeIf { it.isNotBlank() } ?: "博士",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = if (state.isMockMode) "本地模拟 · 未配置 API" else "API 模式",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // This hint uses the same condition as the avatar click wiring, so it appears
                    // exactly when tapping the avatar does something.
                    if (state.doctorAvatarPaths.isNotEmpty()) {
                        Text(
                            text = "点头像可更换头像",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // 右侧轻按钮打开人格面板。
                ArkTextAction(text = "切换", onClick = { showPersonaSheet = true }, boxed = true)
            }

            // 页内提示，可手动关闭。
            if (state.notice != null) {
                // The text is weighted so the dismiss action keeps its natural width and long
                // notices wrap instead of pushing it off screen.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = state.notice,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    ArkTextAction(text = "知道了", onClick = onDismissNotice)
                }
            }

            // 人格管理的内联错误。
            if (state.personaError != null) {
                // The same personaError is also passed into PersonaSheet, and both places dismiss
                // it through onDismissPersonaError. Clearing it in one place clears it in the
                // other.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = state.personaError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    ArkTextAction(text = "知道了", onClick = onDismissPersonaError)
                }
            }

            // 关键指标标题：在超时窗口内连点足够次数打开日志。
            SectionTitle(
                text = "关键指标",
                modifier =
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // Example with taps at 0, 500 and 2,000 ms after a prior tap: the first
                        // two raise the count to 2. The third comes 1,500 ms after the second,
                        // which exceeds 1,200 ms, so the count resets to 0 and then becomes 1.
                        val now = System.currentTimeMillis()
                        if (now - lastLogTapMs > LOG_TAP_TIMEOUT_MS) logTapCount = 0
                        lastLogTapMs = now
                        logTapCount += 1
                        // The count is reset before onOpenLog runs, so a later sequence again
                        // needs the full seven taps.
                        if (logTapCount >= LOG_TAP_REQUIRED) {
                            logTapCount = 0
                            onOpenLog()
                        }
                    },
            )
            // Values go through formatNumber, which takes an Int and groups digits with the
            // Chinese locale. For example, 12480 is shown as "12,480".
            MetricCard(
                label = "总 token（API 实际用量）",
                value = formatNumber(state.stats.tokenTotal),
                modifier = Modifier.fillMaxWidth(),
                iconRes = R.drawable.ic_stat_coin,
            )
            MetricCard(
                label = "对话轮数",
                value = formatNumber(state.stats.turnCount),
                modifier = Modifier.fillMaxWidth(),
                iconRes = R.drawable.ic_stat_sanity,
            )
            // 两格并排，顶部对齐。
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both cards get weight 1f, so they split the row width evenly after the 12 dp
                // gap. Top alignment keeps their icons level when one label is taller.
                MetricCard(
                    label = "干员档案",
                    value = formatNumber(state.stats.operatorCount),
                    modifier = Modifier.weight(1f),
                    iconRes = R.drawable.ic_stat_theme,
                    iconTint = MaterialTheme.colorScheme.primary,
                )
                MetricCard(
                    label = "立绘",
                    value = formatNumber(state.stats.imageCount),
                    modifier = Modifier.weight(1f),
                    iconRes = R.drawable.ic_stat_originium,
                )
            }

            // 入口卡片。
            SectionTitle(text = "入口")
            // The column already puts 16 dp between children, and this 8 dp Spacer is a child too.
            // The gap between the two entry cards is therefore 16 + 8 + 16 = 40 dp.
            EntryCard(
                title = "设置",
                subtitle = "外观 · 对话 · 声音 · 数据 · 更新 · 关于",
                onClick = onOpenSettings,
            )
            Spacer(Modifier.height(8.dp))
            EntryCard(
                title = "自定义设定（全局）",
                subtitle = "全局注入所有对话的设定条目",
                onClick = onOpenCompendium,
            )
            // After the last card come 16 dp of arrangement spacing plus this 24 dp Spacer, then
            // the column's 8 dp bottom padding. That makes 48 dp below the last card, clearing it
            // from the screen edge when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }

    // The picker is emitted outside the Scaffold, after the page content, and depends only on the
    // local flag.
    if (showDoctorPicker) {
        // The picker receives the current avatar as selected for highlighting. A pick forwards the
        // path first and then closes the dialog.
        DoctorAvatarPicker(
            paths = state.doctorAvatarPaths,
            selected = state.doctorAvatar,
            onPick = {
                onSelectDoctorAvatar(it)
                showDoctorPicker = false
            },
            onDismiss = { showDoctorPicker = false },
        )
    }

    if (showPersonaSheet) {
        // onSwitch closes the sheet before forwarding the id. If the caller then sets
        // pendingSwitchId, the confirmation dialog below is not drawn alongside an open sheet.
        PersonaSheet(
            personas = state.personas,
            activeId = state.activePersona?.id,
            error = state.personaError,
            onSwitch = { id ->
                showPersonaSheet = false
                onSwitchPersona(id)
            },
            onCreate = onCreatePersona,
            onRename = onRenamePersona,
            onDelete = onDeletePersona,
            onDismissError = onDismissPersonaError,
            onDismiss = { showPersonaSheet = false },
        )
    }

    // 生成中切换人格时的二次确认。
    state.pendingSwitchId?.let { pendingId ->
        val targetName = state.personas.firstOrNull { it.id == pendingId }?.name ?: "其他人格"
        // If pendingSwitchId matches no persona in state.personas, the message names "其他人格". The
        // dialog stays as long as pendingSwitchId is non-null, so both onConfirmSwitch and
        // onCancelSwitch must lead the caller to clear it.
        DoubleConfirmDialog(
            title = "有回复正在生成",
            message = "切换到「$targetName」会立即中断当前生成，已产出内容会保存。",
            secondTitle = "确认切换？",
            secondMessage = "后台记忆提取也会一并中断并等待结束，随后完成切换。",
            confirmLabel = "确认切换",
            onConfirmed = onConfirmSwitch,
            onDismiss = onCancelSwitch,
        )
    }
}

/** 选择博士头像的对话框。 */
@Composable
private fun DoctorAvatarPicker(
    paths: List<String>,
    selected: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Theme colors are read once here and passed into every grid item, not looked up per item.
    val colors = ArkTheme.colors
    ArkDialog(
        title = "选择博士头像",
        onDismiss = onDismiss,
        code = "DLG · 02 / AVATAR",
        dismissLabel = "关闭",
    ) {
        Text(
            text = "点击任意头像立即生效。",
            color = colors.ink2,
            style = TextStyle(fontFamily = perchSans, fontSize = 11.sp, lineHeight = 17.sp),
        )
        Spacer(Modifier.height(12.dp))
        // 4 列网格，最高 420dp，超出可滚动。
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each path is its own item key, so paths must be distinct. The index passed down is
            // the position indexOf finds for that path in the list.
            items(paths, key = { it }) { path ->
                DoctorAvatarItem(
                    index = paths.indexOf(path),
                    item = path,
                    selected = selected,
                    onPick = onPick,
                    colors = colors,
                )
            }
        }
    }
}

// ── body 子组件 ──────────────────────────────────────────────

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // Draws the label followed by a one-hairline rule. A modifier from the caller, such as the
    // hidden tap handler, covers the whole full-width row, not just the text.
    val colors = ArkTheme.colors
    // kicker 文字 + 尾随 hair 分隔线。
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colors.ink3,
            style = TextStyle(
                fontFamily = perchSans,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.2.em,
            ),
        )
        // The rule's weight of 1f makes it fill whatever width remains after the label and the 10
        // dp gap, so longer titles get shorter rules.
        Spacer(Modifier.width(10.dp))
        // 尾随 hair 分隔线：填满剩余宽度。
        Box(
            modifier = Modifier
                .weight(1f)
                .height(ArkDimens.hairline)
                .background(colors.hair),
        )
    }
}

/**
 * Draws one metric as a notched panel, with the formatted value above its label. An icon and its
 * tint are optional and independent. Without iconTint the drawable keeps its own colors, since the
 * colorFilter becomes null.
 */
@Composable
private fun MetricCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    iconRes: Int? = null,
    iconTint: Color? = null,
) {
    val colors = ArkTheme.colors
    // 指标卡：切角面板 · surface 底 · hair 边线。
    Box(
        modifier = modifier.arkPanel(
            shape = cardShape(ArkDimens.notchLg),
            fill = colors.surface,
            border = colors.hair,
            borderWidth = ArkDimens.hairline,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // 可选图标 + 数值。
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no icon, the 8 dp spacer is skipped too, so the value starts flush with the
                // panel's 14 dp padding.
                if (iconRes != null) {
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        contentScale = ContentScale.Fit,
                        colorFilter = iconTint?.let { ColorFilter.tint(it) },
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // 数字 perchDisplay · 26sp Bold · letterSpacing -0.02em，单行省略。
                Text(
                    text = value,
                    style = TextStyle(
                        color = colors.ink,
                        fontFamily = perchDisplay,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.02).em,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(5.dp))
            Text(
                text = label,
                color = colors.ink3,
                // 标签 perchSans · 11sp · letter-spacing 0.08em
                style = TextStyle(fontFamily = perchSans, fontSize = 11.sp, letterSpacing = 0.08.em),
            )
        }
    }
}

/**
 * Draws a full-width tappable panel with a title, a subtitle and a trailing chevron. The clickable
 * comes before arkPanel in the modifier chain and sits on the outer Box, so the whole card area
 * responds to taps.
 */
@Composable
private fun EntryCard(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val colors = ArkTheme.colors
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .arkPanel(
                    shape = cardShape(ArkDimens.notchLg),
                    fill = colors.surface,
                    border = colors.hair,
                    borderWidth = ArkDimens.hairline,
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes all space except the chevron's, which keeps the
            // chevron pinned to the right whatever the subtitle length.
            Column(modifier = Modifier.weight(1f)) {
                // 入口标题 perchSans · 15sp · SemiBold · letter-spacing 0.03em
                Text(
                    text = title,
                    color = colors.ink,
                    style = TextStyle(fontFamily = perchSans, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.03.em),
                )
                Spacer(Modifier.height(4.dp))
                // 副标题 perchSans · 10sp · letter-spacing 0.04em
                Text(
                    text = subtitle,
                    color = colors.ink3,
                    style = TextStyle(fontFamily = perchSans, fontSize = 10.sp, letterSpacing = 0.04.em),
                )
            }
            // This chevron is plain text in the same muted ink3 color as the subtitle. It has no
            // click handler of its own and relies on the card's.
            Text(
                text = "›",
                color = colors.ink3,
                style = TextStyle(fontFamily = perchSans, fontSize = 16.sp),
            )
        }
    }
}

// ── 格式化 ────────────────────────────

/** 数字格式化：12,480 / 1,240。 */
private fun formatNumber(value: Int): String = NumberFormat.getIntegerInstance(Locale.CHINA).format(value)
