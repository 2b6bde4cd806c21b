/*
 * Lists the memories of one type from the passed state. Each card has edit and delete actions that
 * open dialogs rather than acting at once. Two pieces of local state, the item being edited and
 * the item being deleted, decide which dialog is drawn after the Scaffold. Confirming calls
 * onUpdateContent or onDelete with the item's id and then clears that state; dismissing only
 * clears it.
 */
package cn.norberio.perch.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.MemoryItem
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.theme.ArkTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 单一类型的记忆列表：逐条显示内容、权重与时间；「编辑」在弹窗里改写内容，「删除」先确认再删。
 */
@Composable
fun MemoryListScreen(
    state: MemoryListUiState,
    onDelete: (Long) -> Unit,
    onUpdateContent: (Long, String) -> Unit,
    onBack: () -> Unit,
) {
    // Both hold the whole item tapped, so each dialog shows the content as it was at the moment of
    // the tap.
    var editing by remember { mutableStateOf<MemoryItem?>(null) }
    var deleting by remember { mutableStateOf<MemoryItem?>(null) }
    val colors = ArkTheme.colors
    Scaffold(topBar = {
        ArkTopBar(
            title = memoryTypeLabel(state.tab),
            subtitle = "MEMORY · ${state.items.size}",
            navigation = { ArkIconButton("返回", onBack) },
        )
    }) { padding ->
        if (!state.isLoading && state.items.isEmpty()) {
            // The empty message shows only after loading ends. While loading with no items, the
            // list branch runs and draws nothing.
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("这一类还没有记忆。", color = colors.ink3, fontSize = 12.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each card's identity stable when items are removed or
                // rewritten.
                items(state.items, key = { it.id }) { item ->
                    ArkListCard {
                        Text(item.content, color = colors.ink, fontSize = 12.sp)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The weight is printed as stored, followed by the formatted time.
                            Text(
                                "权重 ${item.weight} · ${formatMemoryTime(item.timestamp)}",
                                Modifier.weight(1f),
                                color = colors.ink3,
                                fontSize = 10.sp,
                            )
                            ArkTextAction("编辑", { editing = item })
                            ArkTextAction("删除", { deleting = item }, color = colors.danger)
                        }
                    }
                }
            }
        }
    }
    editing?.let { item ->
        // 以条目 id 为键，换一条编辑时输入框重置为该条内容。
        var text by remember(item.id) { mutableStateOf(item.content) }
        // Save is disabled while the text is blank. Otherwise it sends the id and the current
        // text, then closes the dialog; dismissing closes without sending.
        ArkDialog(
            title = "编辑记忆",
            onDismiss = { editing = null },
            confirmLabel = "保存",
            confirmEnabled = text.isNotBlank(),
            onConfirm = {
                onUpdateContent(item.id, text)
                editing = null
            },
        ) {
            ArkTextField(
                value = text,
                onValueChange = { text = it },
                label = "记忆内容",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 8,
            )
        }
    }
    // Nothing is removed until the confirm button is pressed. The preview of the content is cut to
    // four lines.
    deleting?.let { item ->
        ArkDialog(
            title = "删除这条记忆？",
            onDismiss = { deleting = null },
            confirmLabel = "确认删除",
            danger = true,
            onConfirm = {
                onDelete(item.id)
                deleting = null
            },
        ) {
            Text(item.content, color = ArkTheme.colors.ink2, fontSize = 12.sp, maxLines = 4)
        }
    }
}

/**
 * Minute precision, so seconds are not shown.
 */
private val MEMORY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * The conversion uses the device's time zone at the moment of formatting, so the same stored value
 * can show a different clock time after a zone change.
 */
private fun formatMemoryTime(epochMs: Long): String =
    MEMORY_TIME.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))
