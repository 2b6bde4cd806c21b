package cn.norberio.perch.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans

@Composable
private fun PortraitMetaDialog(
    item: PortraitItem,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // Keyed on item.id, so the edit buffer resets to the new item's stored values when the dialog
    // is reused for a different portrait; without the key, text typed for one item would carry
    // over to the next.
    var label by remember(item.id) { mutableStateOf(item.label) }
    var description by remember(item.id) { mutableStateOf(item.description) }
    ArkDialog(
        title = "编辑立绘信息",
        onDismiss = onDismiss,
        eyebrow = "DLG · PORTRAIT META",
        confirmText = "保存",
        confirmSub = "SAVE",
        onConfirm = { onConfirm(label, description) },
    ) {
        ArkTextField(
            value = label,
            onChange = { label = it },
            label = "标签（衣橱里显示的名字）",
            fillMaxWidth = true,
        )
        Spacer(Modifier.height(10.dp))
        ArkTextField(
            value = description,
            onChange = { description = it },
            label = "着装描述（选中后写入提示词）",
            singleLine = false,
            minLines = 4,
            fillMaxWidth = true,
        )
    }
}

@Composable
private fun SkinDescriptionDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit,
) {
    ArkDialog(
        title = "立绘描述 · $title",
        onDismiss = onDismiss,
        eyebrow = "DLG · SKIN TEXT",
        dismissText = "关闭",
    ) {
        // Lets the user select and copy the description text.
        SelectionContainer {
            Text(
                text = text.ifBlank { "这件立绘没有可展示的描述字段。" },
                style = TextStyle(
                    fontSize = 12.sp,
                    fontFamily = perchSans,
                    lineHeight = 19.sp,
                ),
                color = ArkTheme.colors.ink2,
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            )
        }
    }
}
