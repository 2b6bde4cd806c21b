/*
 * Draws the memory settings page from a MemorySettingsUiState and reports each user action through
 * callbacks. Its only state of its own is whether the clear-all dialog is open. Slider moves are
 * reported at once, but the page shows whatever config the caller feeds back. Each count row opens
 * a list by its type name. Clear-all reaches onClearAll only after the dialog's two confirmation
 * steps.
 */
package cn.norberio.perch.ui.memory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.MemoryConfig
import cn.norberio.perch.data.local.MemoryType
import cn.norberio.perch.ui.components.ArkButton
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkSlider
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.components.DoubleConfirmDialog
import cn.norberio.perch.ui.theme.ArkTheme
import kotlin.math.roundToInt

/** 记忆类型名对应的中文标签。 */
internal fun memoryTypeLabel(type: String): String = when (type) {
    // A name that matches none of the three constants falls through to the else branch and is
    // shown as is, so an unexpected type still gets a label.
    MemoryType.SHORT -> "短期记忆"
    MemoryType.MID -> "中期记忆"
    MemoryType.LONG -> "长期记忆"
    else -> type
}

/**
 * 记忆设置页：总结触发轮数与三层记忆的容量上限（各在 [MemoryConfig] 的范围内），保存、立即总结、
 * 清空全部（二次确认），以及每类记忆的条数（点开进入该类记忆列表）。
 */
@Composable
fun MemorySettingsScreen(
    state: MemorySettingsUiState,
    onTriggerRoundsChange: (Int) -> Unit,
    onShortMaxChange: (Int) -> Unit,
    onMidMaxChange: (Int) -> Unit,
    onLongMaxChange: (Int) -> Unit,
    onSave: () -> Unit,
    onSummarizeNow: () -> Unit,
    onClearAll: () -> Unit,
    onDismissNotice: () -> Unit,
    onOpenList: (String) -> Unit,
    onBack: () -> Unit,
) {
    // This is a local UI flag rather than part of the state. The dialog is drawn after the
    // Scaffold, so it overlays the page. Both dismissal and confirmation set the flag back to
    // false.
    var clearOpen by remember { mutableStateOf(false) }
    val colors = ArkTheme.colors
    Scaffold(topBar = {
        ArkTopBar(
            title = "记忆设置",
            subtitle = "MEMORY SETTINGS",
            navigation = { ArkIconButton("返回", onBack) },
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 提示与错误：点「知道了」一并清除。
            val message = state.error ?: state.notice ?: state.summary
            // Only one message is shown at a time, chosen in the order error, notice, summary. For
            // example, with both an error and a summary set, only the error appears.
            if (message != null) {
                // Accent and text switch to the danger color whenever error is non-null. This
                // matches the choice above, because error wins whenever it is set.
                ArkListCard(accent = if (state.error != null) colors.danger else colors.primary) {
                    Text(message, color = if (state.error != null) colors.danger else colors.ink, fontSize = 12.sp)
                    ArkTextAction("知道了", onDismissNotice)
                }
            }
            ArkListCard {
                Text("记忆条数", color = colors.ink, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                // Rows follow the order of MemoryType.all. A type missing from counts shows 0,
                // which is also what every row shows while counts is still the empty default map.
                MemoryType.all.forEach { type ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenList(type) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(memoryTypeLabel(type), Modifier.weight(1f), color = colors.ink2, fontSize = 12.sp)
                        Text("${state.counts[type] ?: 0} 条 ›", color = colors.primary, fontSize = 12.sp)
                    }
                }
            }
            ArkListCard {
                val config = state.config
                // Each slider is bounded by its matching MemoryConfig MIN/MAX pair. The value
                // shown comes from state.config, so a slider moves only after the caller writes
                // the new value back into state.
                LimitSlider("总结触发轮数", config.shortTermTriggerRounds, MemoryConfig.MIN_TRIGGER, MemoryConfig.MAX_TRIGGER, onTriggerRoundsChange)
                LimitSlider("短期记忆上限", config.shortTermMaxCount, MemoryConfig.MIN_SHORT, MemoryConfig.MAX_SHORT, onShortMaxChange)
                LimitSlider("中期记忆上限", config.midTermMaxCount, MemoryConfig.MIN_MID, MemoryConfig.MAX_MID, onMidMaxChange)
                LimitSlider("长期记忆上限", config.longTermMaxCount, MemoryConfig.MIN_LONG, MemoryConfig.MAX_LONG, onLongMaxChange)
                // Saving is disabled while a save is running. It is also disabled while isLoading
                // is true and config is still the default, which keeps those defaults from being
                // saved over the stored values.
                ArkButton(
                    text = if (state.isSaving) "保存中…" else "保存",
                    onClick = onSave,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSaving && !state.isLoading,
                )
            }
            // This button ignores isLoading and is disabled only while a summary is in progress.
            ArkButton(
                text = if (state.isSummarizing) "总结中…" else "立即总结",
                onClick = onSummarizeNow,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSummarizing,
                primary = false,
            )
            // This button only opens the confirmation dialog; nothing is deleted here.
            ArkButton(
                text = "清空全部记忆",
                onClick = { clearOpen = true },
                modifier = Modifier.fillMaxWidth(),
                primary = false,
                danger = true,
            )
        }
    }
    // onClearAll is called only from onConfirmed. The flag is cleared before the callback, so the
    // dialog closes whatever the callback then does.
    if (clearOpen) {
        DoubleConfirmDialog(
            title = "清空全部记忆？",
            message = "会删除该干员的短期 / 中期 / 长期记忆、当前状态与信赖记录。",
            secondMessage = "清空后无法恢复。",
            confirmLabel = "确认清空",
            onDismiss = { clearOpen = false },
            onConfirmed = {
                clearOpen = false
                onClearAll()
            },
        )
    }
}

/** 一行整数滑条：标题、当前值与 [min]..[max] 范围。 */
@Composable
private fun LimitSlider(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    // The slider works in floats, and each change is rounded with roundToInt before being
    // reported. For example, 7.6 becomes 8, so onChange receives whole numbers within min..max.
    val colors = ArkTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = colors.ink2, fontSize = 12.sp)
        // Shows the current value with its allowed range, for example 20（5–50）.
        Text("$value（$min–$max）", color = colors.ink, fontSize = 12.sp)
    }
    ArkSlider(
        value = value.toFloat(),
        onValueChange = { onChange(it.roundToInt()) },
        modifier = Modifier.fillMaxWidth(),
        valueRange = min.toFloat()..max.toFloat(),
    )
}
