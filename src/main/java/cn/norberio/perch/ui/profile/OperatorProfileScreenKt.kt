/*
 * Renders the body of one operator's profile as a stateless composable. Every value it shows is
 * read from OperatorProfileUiState. Every user action leaves through a callback, except the three
 * expansion flags, which it toggles directly in the MutableState objects it is given. State feeds
 * the header, the time-mode chips, the portrait buttons, the profile JSON (edited as raw text or
 * through a form built from a parsed copy), the lore list and the reply sliders. Edits come back
 * as callbacks carrying the new value, a JSON key path or the tapped entry, and the caller decides
 * how to apply them.
 */
package cn.norberio.perch.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.norberio.perch.R
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.model.ReplyLengthPresets
import cn.norberio.perch.ui.components.ArkButton
import cn.norberio.perch.ui.components.ArkChip
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkSlider
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.components.OperatorAvatar
import cn.norberio.perch.ui.components.factionLogo
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 档案页正文：头部（头像、名称、信赖）、时间模式、衣橱入口、干员设定（表单 / 原文）、自定义设定、
 * 回复设置、记忆与搜索入口、破坏性操作，以及固定在底部的提示、开始聊天与重置 / 保存栏。
 * 弹窗都由 OperatorProfileScreen 管理，这里只通过回调请求打开。
 */
@Composable
fun OperatorProfileContent(
    state: OperatorProfileUiState,
    showStartChat: Boolean,
    onStartChat: () -> Unit,
    onOpenMemorySettings: () -> Unit,
    onOpenChatSearch: () -> Unit,
    onOpenDeletedMessages: () -> Unit,
    onOpenTrustHistory: () -> Unit,
    onSetTimeMode: (String) -> Unit,
    onOpenWardrobe: () -> Unit,
    onOpenSkinDescription: () -> Unit,
    onJsonChange: (String) -> Unit,
    onApplyRaw: () -> Unit,
    onSetValue: (List<String>, Any?) -> Unit,
    onAddItem: (List<String>) -> Unit,
    onRequestRemove: (List<String>, Int) -> Unit,
    onEnterRawEdit: () -> Unit,
    rawEditorExpanded: MutableState<Boolean>,
    loreExpanded: MutableState<Boolean>,
    onEditLore: (LoreEntry) -> Unit,
    onAddLore: () -> Unit,
    onReplyCountChange: (Int) -> Unit,
    onReplySettingsCommit: () -> Unit,
    onReplyCountWeightChange: (Float) -> Unit,
    onReplyLengthLevelChange: (Int) -> Unit,
    onReplyLengthWeightChange: (Float) -> Unit,
    replySettingsExpanded: MutableState<Boolean>,
    onClearChatRecords: () -> Unit,
    onDeleteOperatorMemory: () -> Unit,
    onDeleteCustomOperator: () -> Unit,
    onDismissNotice: () -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
) {
    // The expansion flags are State objects owned by OperatorProfileScreen, so they are read and
    // toggled here but reset only when the screen leaves the composition.
    var profileExpanded by rawEditorExpanded
    var loreOpen by loreExpanded
    var replyExpanded by replySettingsExpanded

    Box(Modifier.fillMaxSize()) {
        // The profile body scrolls; the notice, start-chat button and the
        // reset / save bar stay pinned below it.
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives this scroller only the height left after the notice row, the
            // start-chat button and the reset / save bar are measured. verticalScroll needs a
            // bounded height. Without the weight, the fillMaxSize content would take the full
            // screen and push the footer out of view.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                // ---- Header: avatar + name + trust ----
                Row(
                    modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar receives nameCn as-is, even when it is blank. The placeholder
                    // title below affects only the text, not the name handed to the avatar.
                    OperatorAvatar(
                        name = state.nameCn,
                        avatarPath = state.avatarPath,
                        size = 56.dp,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // ifBlank covers both empty and whitespace-only names, so a name of "   "
                        // also shows the placeholder.
                        Text(
                            state.nameCn.ifBlank { "（未命名）" },
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // The whole row, faction logo included, depends on a non-blank summary. An
                        // operator whose faction maps to a logo but whose summary is blank shows
                        // neither.
                        if (state.summary.isNotBlank()) {
                            // Faction logo, tinted with the primary color, before the summary.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // factionLogo yields a nullable drawable id. When it is null, both
                                // the image and its 5dp spacer are skipped, so the summary text
                                // starts flush with the name above.
                                factionLogo(state.faction)?.let { logo ->
                                    Image(
                                        painter = painterResource(logo),
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        contentScale = ContentScale.Fit,
                                        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
                                    )
                                    Spacer(Modifier.width(5.dp))
                                }
                                Text(
                                    state.summary,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                    // clickable comes before padding in the modifier chain, so the 8dp / 4dp
                    // padding lies inside the tap area. The whole label-plus-value block opens
                    // onOpenTrustHistory, not only the text.
                    Column(
                        modifier = Modifier
                            .clickable(onClick = onOpenTrustHistory)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            "干员对你的信赖 ›",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                painter = painterResource(R.drawable.ic_stat_trust),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                contentScale = ContentScale.Fit,
                                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
                            )
                            Spacer(Modifier.width(4.dp))
                            // Trust is printed with plain toString and no formatting or clamping,
                            // so a value of 150 appears as "150" and a negative value keeps its
                            // minus sign.
                            Text(
                                state.trust.toString(),
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }

                // ---- Conversation time mode ----
                Text("对话时间参考", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection is tested as not equal to "custom". Any other value, including
                    // "system", an empty string or an unknown mode, highlights this chip. Exactly
                    // one of the two chips is therefore always selected.
                    ArkChip(
                        "系统时间",
                        selected = state.timeMode != "custom",
                        onClick = { onSetTimeMode("system") },
                    )
                    // The literal "custom" sent here must match both comparisons above. If the
                    // value is renamed on only one side, the chips stop reflecting the stored
                    // mode.
                    ArkChip(
                        "自设时间",
                        selected = state.timeMode == "custom",
                        onClick = { onSetTimeMode("custom") },
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "系统时间 = 现实时间，提示词会明确给出当前日期与时刻；自设时间 = 剧情时间，在聊天页顶部填写（如「深夜」「雨季」），提示词只按剧情推断、不混入现实日期。两种模式互斥，切换只影响下一轮对话。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // ---- Portrait ----
                Spacer(Modifier.height(12.dp))
                // Picks the first portrait whose id equals selectedPortrait. An empty list, or an
                // id with no match, gives null. The null case drives the default label and the
                // disabled description button below.
                val currentItem = state.portraits.firstOrNull { it.id == state.selectedPortrait }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ArkButton(
                        "衣橱",
                        onClick = onOpenWardrobe,
                        primary = false,
                    )
                    // Disabled while currentItem is null, so onOpenSkinDescription can only fire
                    // when the selected portrait resolves to an entry in state.portraits.
                    ArkButton(
                        "描述当前立绘",
                        onClick = onOpenSkinDescription,
                        enabled = currentItem != null,
                        primary = false,
                    )
                    // Falls back to the default label whenever currentItem is null. A
                    // selectedPortrait that no longer matches any portrait therefore reads the
                    // same as no selection.
                    Text(
                        "当前：" + (currentItem?.label ?: "默认"),
                        modifier = Modifier.align(Alignment.CenterVertically),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // ---- Operator profile (form or raw JSON) ----
                Spacer(Modifier.height(12.dp))
                // This panel style is shared by the three collapsible cards and the two entry
                // cards below. Changing it here alone makes this card look different from the
                // others.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .arkPanel(
                            cardShape(ArkDimens.notchLg),
                            ArkTheme.colors.surface,
                            ArkTheme.colors.hair,
                            ArkDimens.hairline,
                        ),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        // The whole header row toggles the flag. Because the flag lives in the
                        // passed-in MutableState, the open or closed choice survives recomposition
                        // of this function.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { profileExpanded = !profileExpanded },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "干员设定",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                if (profileExpanded) "收起" else "展开",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // While collapsed, nothing below is composed. That includes the JSON
                        // parse, so the parse cost is paid only when the panel is open.
                        if (profileExpanded) {
                            Spacer(Modifier.height(10.dp))
                            // rawEditing selects between the raw text editor and the parsed form.
                            // The two views never appear together, and the uploaded-portrait list
                            // and RawJsonSection belong to the form branch only.
                            if (state.rawEditing) {
                                Text("JSON 原文编辑", style = MaterialTheme.typography.titleSmall)
                                // Every keystroke goes out through onJsonChange. The field can
                                // therefore hold text that is not valid JSON until onApplyRaw
                                // runs. The 280dp minimum height and the 24-line cap keep a long
                                // profile scrollable inside the field rather than stretching the
                                // page.
                                ArkTextField(
                                    state.jsonText,
                                    onJsonChange,
                                    "JSON 原文",
                                    Modifier.fillMaxWidth().heightIn(min = 280.dp),
                                    singleLine = false,
                                    maxLines = 24,
                                    monospace = true,
                                )
                                // Shown only while rawError is non-null. It sits between the field
                                // and the apply action, so a message produced by the apply step
                                // appears next to the text that caused it.
                                state.rawError?.let { rawError ->
                                    Text(
                                        rawError,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                                // This is the only place in this composable that hands raw text
                                // over for checking. Leaving raw mode any other way would show the
                                // form branch, which reports an unparseable profile instead of
                                // editing it.
                                ArkTextAction("完成编辑并校验", onApplyRaw)
                            } else {
                                // Keyed on jsonText, so the text is parsed again only when it
                                // changes. Recompositions caused by other state, such as moving a
                                // reply slider, reuse the same JSONObject instance.
                                val parsed = remember(state.jsonText) {
                                    // runCatching turns any parse failure into null. For example,
                                    // "[1,2]" is valid JSON but not an object, so JSONObject
                                    // throws, parsed becomes null and the error text is shown
                                    // instead of the form.
                                    runCatching { JSONObject(state.jsonText) }.getOrNull()
                                }
                                if (parsed == null) {
                                    Text(
                                        "档案 JSON 无法解析，请切换到原文编辑修正。",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                } else {
                                    // The form gets the parsed object plus three path-based
                                    // callbacks; edits are reported as a key path with a value or
                                    // an index. If the caller writes a new jsonText in response,
                                    // the remember key changes and the next composition parses a
                                    // fresh object.
                                    JsonFormEditor(parsed, onSetValue, onAddItem, onRequestRemove)
                                }
                                // Only portraits that are not built-in are listed here. The list
                                // does not depend on the parse result, so it still appears when
                                // the JSON is broken.
                                val uploaded = state.portraits.filter { !it.isBuiltin }
                                if (uploaded.isNotEmpty()) {
                                    Spacer(Modifier.height(10.dp))
                                    Text("上传立绘", style = MaterialTheme.typography.titleSmall)
                                    uploaded.forEach { item ->
                                        ArkListCard(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                OperatorAvatar(
                                                    name = item.label,
                                                    avatarPath = item.path,
                                                    size = 44.dp,
                                                )
                                                Spacer(Modifier.width(10.dp))
                                                Column(Modifier.weight(1f)) {
                                                    Text(item.label, style = MaterialTheme.typography.labelLarge)
                                                    // A blank description shows the placeholder.
                                                    // maxLines = 2 truncates long outfit text so each
                                                    // card keeps a bounded height.
                                                    Text(
                                                        item.description.ifBlank { "未填写着装描述" },
                                                        style = MaterialTheme.typography.labelSmall,
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                        maxLines = 2,
                                                    )
                                                }
                                                // Only the exact source "custom" gets the custom
                                                // tag. Every other non-built-in source, including an
                                                // empty one, is tagged as uploaded.
                                                Text(
                                                    if (item.source == "custom") "自定义" else "上传",
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                )
                                            }
                                        }
                                    }
                                }
                                Spacer(Modifier.height(12.dp))
                                // Gets the current text and the callback that enters raw editing.
                                // Because this sits in the form branch, it is the route from the
                                // form view into the raw editor.
                                RawJsonSection(state.jsonText, onEnterRawEdit)
                            }
                        }
                    }
                }

                // ---- Custom lore entries ----
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .arkPanel(
                            cardShape(ArkDimens.notchLg),
                            ArkTheme.colors.surface,
                            ArkTheme.colors.hair,
                            ArkDimens.hairline,
                        ),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { loreOpen = !loreOpen },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "自定义设定",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                if (loreOpen) "收起" else "展开",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Entries render in the order of state.loreEntries. An empty list leaves
                        // only the add action, so the open panel is never blank.
                        if (loreOpen) {
                            Spacer(Modifier.height(6.dp))
                            // Tapping a lore card hands that entry to onEditLore, which opens the
                            // screen's lore editor.
                            state.loreEntries.forEach { entry ->
                                ArkListCard(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 3.dp)
                                        .clickable { onEditLore(entry) },
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // A blank title shows the placeholder. A single line with
                                        // an ellipsis keeps every lore card the same height
                                        // whatever the title length.
                                        Text(
                                            entry.title.ifBlank { "未命名" },
                                            modifier = Modifier.weight(1f),
                                            style = MaterialTheme.typography.bodyMedium,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        Text(
                                            "›",
                                            style = MaterialTheme.typography.titleMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(4.dp))
                            // Adding a lore entry opens the screen's lore editor in create mode.
                            ArkTextAction("＋ 添加设定", onAddLore)
                        }
                    }
                }

                // ---- Reply settings ----
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .arkPanel(
                            cardShape(ArkDimens.notchLg),
                            ArkTheme.colors.surface,
                            ArkTheme.colors.hair,
                            ArkDimens.hairline,
                        ),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { replyExpanded = !replyExpanded },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "回复设置",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                if (replyExpanded) "收起" else "展开",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (replyExpanded) {
                            Spacer(Modifier.height(10.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("回复数量", style = MaterialTheme.typography.titleSmall)
                                Spacer(Modifier.weight(1f))
                                Text(
                                    "${state.replyCount} 条",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // The slider reports a Float, which is rounded before it leaves:
                            // dragging to 3.6 sends 4 and 3.4 sends 3. The 1..16 range means the
                            // slider can never produce a count below 1. onReplySettingsCommit is
                            // passed as onValueChangeFinished, so per-step updates and the final
                            // commit are separate callbacks.
                            ArkSlider(
                                state.replyCount.toFloat(),
                                { onReplyCountChange(it.roundToInt()) },
                                valueRange = 1f..16f,
                                onValueChangeFinished = onReplySettingsCommit,
                            )
                            Text(
                                "单次回复的总消息条数（包含环境陈述）",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(10.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("回复数量权重", style = MaterialTheme.typography.titleSmall)
                                Spacer(Modifier.weight(1f))
                                // Locale.US pins the decimal separator to a dot on every device
                                // locale. %.2f shows two places, so 0.456 reads "0.46".
                                Text(
                                    String.format(Locale.US, "%.2f", state.replyCountWeight),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // The weight goes out unrounded. The label shows two decimals, but the
                            // stored value may carry more, so 0.4567 displays as 0.46 while 0.4567
                            // is what gets committed.
                            ArkSlider(
                                state.replyCountWeight,
                                onReplyCountWeightChange,
                                valueRange = 0f..1f,
                                onValueChangeFinished = onReplySettingsCommit,
                            )
                            Text(
                                "越高越稳定接近设定条数；0 表示不额外约束",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(10.dp))
                            // Clamping keeps the index inside ReplyLengthPresets even if
                            // replyLengthLevel is out of range. With eight presets, level 9 shows
                            // preset 7 and level -1 shows preset 0. The clamp needs at least one
                            // preset, because coerceIn with an upper bound of -1 throws.
                            val preset = ReplyLengthPresets[
                                state.replyLengthLevel.coerceIn(0, ReplyLengthPresets.lastIndex)
                            ]
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("回复长度", style = MaterialTheme.typography.titleSmall)
                                Spacer(Modifier.weight(1f))
                                Text(
                                    preset.label + "（" + preset.rangeText + "）",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // The slider range 0..7 is fixed and does not follow the preset count.
                            // Rounding maps a drag to 5.5 to level 6, and the clamp above keeps
                            // the label valid if the list holds fewer levels.
                            ArkSlider(
                                state.replyLengthLevel.toFloat(),
                                { onReplyLengthLevelChange(it.roundToInt()) },
                                valueRange = 0f..7f,
                                onValueChangeFinished = onReplySettingsCommit,
                            )
                            // The warnings test the raw level, not the clamped index. Level 0
                            // shows the quality warning, levels 6 and 7 show the cost warning, and
                            // levels 1 to 5 show neither.
                            if (state.replyLengthLevel == 0) {
                                Text(
                                    "回复效果可能变差",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            } else if (state.replyLengthLevel >= 6) {
                                Text(
                                    "开销可能显著变高",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("回复长度权重", style = MaterialTheme.typography.titleSmall)
                                Spacer(Modifier.weight(1f))
                                Text(
                                    String.format(Locale.US, "%.2f", state.replyLengthWeight),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // This mirrors the count-weight slider: 0..1 range, unrounded value
                            // sent out, and the same commit callback on release.
                            ArkSlider(
                                state.replyLengthWeight,
                                onReplyLengthWeightChange,
                                valueRange = 0f..1f,
                                onValueChangeFinished = onReplySettingsCommit,
                            )
                            Text(
                                "越高越稳定接近设定长度；0 表示不额外约束",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                // ---- Memory settings entry ----
                Spacer(Modifier.height(12.dp))
                // The whole card is the tap target for onOpenMemorySettings. The "进入" text is a
                // visual hint only and has no handler of its own.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenMemorySettings)
                        .arkPanel(
                            cardShape(ArkDimens.notchLg),
                            ArkTheme.colors.surface,
                            ArkTheme.colors.hair,
                            ArkDimens.hairline,
                        ),
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("记忆设置", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "短期 / 中期 / 长期记忆与总结参数",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Text(
                            "进入",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }

                // ---- Chat history search entry ----
                Spacer(Modifier.height(12.dp))
                // Built the same way as the memory entry: the whole card opens onOpenChatSearch.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenChatSearch)
                        .arkPanel(
                            cardShape(ArkDimens.notchLg),
                            ArkTheme.colors.surface,
                            ArkTheme.colors.hair,
                            ArkDimens.hairline,
                        ),
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("搜索聊天记录", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "在该干员的全部聊天记录中检索",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Text(
                            "进入",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }

                // ---- Destructive actions ----
                Spacer(Modifier.height(12.dp))
                // This opens recovery for deleted messages. Per the note below, recovery covers
                // only bubbles removed by long press and not chats cleared in bulk.
                ArkButton(
                    "恢复已删除记录",
                    onClick = onOpenDeletedMessages,
                    modifier = Modifier.fillMaxWidth(),
                    primary = false,
                )
                Text(
                    "只恢复长按气泡删除的记录；「清理聊天记录」直接删除的内容无法恢复。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Clearing chats and deleting memory only open the screen's two-step confirm; the
                // action runs after the second confirm.
                ArkButton(
                    "清理聊天记录",
                    onClick = onClearChatRecords,
                    modifier = Modifier.fillMaxWidth(),
                    primary = false,
                )
                Text(
                    "只删除该干员全部会话中的聊天记录；已生成的记忆与自定义设定保留。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // danger = true styles this button apart from the chat-clearing one above,
                // matching its wider scope: memory, current state and trust.
                ArkButton(
                    "删除干员记忆",
                    onClick = onDeleteOperatorMemory,
                    modifier = Modifier.fillMaxWidth(),
                    primary = false,
                    danger = true,
                )
                Text(
                    "删除三级记忆、当前状态与信赖值；已有聊天记录仍可查看，但会归档，不再进入后续对话与总结。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The save error is drawn inside the scrolling column after the destructive
                // buttons. On a long profile the user may have to scroll down to see it after a
                // failed save.
                state.saveError?.let { error ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Deleting the whole operator is offered only for custom operators. Built-in
                // operators never get this button or its warning text.
                if (state.isCustom) {
                    Spacer(Modifier.height(8.dp))
                    ArkButton(
                        "删除该自定义干员",
                        onClick = onDeleteCustomOperator,
                        modifier = Modifier.fillMaxWidth(),
                        primary = false,
                        danger = true,
                    )
                    Text(
                        "会清理全部博士人格中该干员的会话、聊天记录、记忆、状态、信赖历史与私设，并删除本地图片；此操作无法撤销。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The bottom gap stops the last item from sitting flush against the pinned notice
                // or buttons when scrolled to the end.
                Spacer(Modifier.height(24.dp))
            }

            // The notice row sits between the scroller and the buttons and appears only while
            // notice is non-null. The only way to clear it from here is the dismiss action, which
            // hands the request to onDismissNotice.
            state.notice?.let { notice ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        notice,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    ArkTextAction("知道了", onDismissNotice)
                }
            }
            // The caller decides through showStartChat whether this button exists at all. When it
            // does, it is disabled while a save is in progress.
            if (showStartChat) {
                ArkButton(
                    "开始聊天",
                    onClick = onStartChat,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    enabled = !state.isSaving,
                    subLabel = "START CHAT",
                )
                Spacer(Modifier.height(8.dp))
            }
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Reset needs a backup to return to and no save in flight. A profile with
                // hasBackup false keeps this button disabled even when it has edits.
                ArkButton(
                    "重置",
                    onClick = onReset,
                    modifier = Modifier.weight(1f),
                    enabled = state.hasBackup && !state.isSaving,
                    primary = false,
                )
                // Save is enabled only when there are unsaved edits and no save is running. With
                // dirty true and isSaving true, it reads "保存中" and is disabled, which blocks a
                // second save while one is pending.
                ArkButton(
                    if (state.isSaving) "保存中" else "保存",
                    onClick = onSave,
                    modifier = Modifier.weight(1f),
                    enabled = state.dirty && !state.isSaving,
                )
            }
        }
    }
}
