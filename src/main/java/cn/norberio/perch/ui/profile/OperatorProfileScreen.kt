package cn.norberio.perch.ui.profile

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.components.ArkCheckbox
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.DoubleConfirmDialog
import cn.norberio.perch.ui.portrait.PortraitPreviewDialog
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.PerchSans
import cn.norberio.perch.ui.worldbook.LoreEditorDialog
import org.json.JSONObject

/**
 * The screen holds only dialog visibility and expansion flags. All profile data comes from state,
 * and each change goes out through a callback. Destructive actions (reset, clear chat, delete
 * memory, delete custom operator) only open a two-step confirm here; the matching callback runs
 * only after the second confirm.
 */
@Composable
fun OperatorProfileScreen(
    state: OperatorProfileUiState,
    onJsonChange: (String) -> Unit,
    onEnterRawEdit: () -> Unit,
    onApplyRaw: () -> Unit,
    onSetValue: (List<String>, Any?) -> Unit,
    onAddItem: (List<String>) -> Unit,
    onRequestRemove: (List<String>, Int) -> Unit,
    onConfirmDelete: (Boolean) -> Unit,
    onCancelDelete: () -> Unit,
    onSelectSkin: (String) -> Unit,
    onSetTimeMode: (String) -> Unit,
    onReplyCountChange: (Int) -> Unit,
    onReplyCountWeightChange: (Float) -> Unit,
    onReplyLengthLevelChange: (Int) -> Unit,
    onReplyLengthWeightChange: (Float) -> Unit,
    onReplySettingsCommit: () -> Unit,
    showStartChat: Boolean,
    onStartChat: () -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    onSaveLore: (LoreEntry) -> Unit,
    onDeleteLore: (String) -> Unit,
    onClearChatRecords: () -> Unit,
    onDeleteOperatorMemory: () -> Unit,
    onOpenTrustHistory: () -> Unit,
    onOpenDeletedMessages: () -> Unit,
    onOpenMemorySettings: () -> Unit,
    onOpenChatSearch: () -> Unit,
    onSelectPortrait: (String) -> Unit,
    onUploadPortrait: (Uri) -> Unit,
    onUpdatePortrait: (PortraitItem, String, String) -> Unit,
    onDeletePortrait: (PortraitItem) -> Unit,
    onDeleteCustomOperator: () -> Unit,
    onDismissNotice: () -> Unit,
    onBack: () -> Unit,
) {
    var wardrobeOpen by remember { mutableStateOf(false) }
    var previewPortrait by remember { mutableStateOf<PortraitItem?>(null) }
    // 皮肤描述文档弹层（打开时按当前选中皮肤取描述）。
    var skinDescriptionOpen by remember { mutableStateOf(false) }
    // 重置的双确认开关。
    var resetConfirmOpen by remember { mutableStateOf(false) }
    // 清理聊天记录 / 删除记忆各自的双确认开关。
    var clearChatOpen by remember { mutableStateOf(false) }
    var deleteMemoryOpen by remember { mutableStateOf(false) }
    var deleteCustomOpen by remember { mutableStateOf(false) }
    // Passed to the content as a State object rather than a delegated var, so the content can read
    // and toggle it directly. loreExpanded and replySettingsExpanded are handled the same way.
    val rawEditorExpanded = remember { mutableStateOf(false) }
    val loreExpanded = remember { mutableStateOf(false) }
    var editingLore by remember { mutableStateOf<LoreEntry?>(null) }
    var loreDialogOpen by remember { mutableStateOf(false) }
    val replySettingsExpanded = remember { mutableStateOf(false) }
    Scaffold(
        topBar = { OperatorProfileTopBar(state, onBack) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Loading takes priority over loadError. The content is shown only when it is not
            // loading and there is no error.
            when {
                // wrapContentWidth after fillMaxWidth centres the spinner horizontally, 80dp below
                // the top.
                state.isLoading -> CircularProgressIndicator(Modifier.fillMaxWidth().padding(top = 80.dp).wrapContentWidth())
                state.loadError != null -> Text(state.loadError, Modifier.padding(16.dp), color = ArkTheme.colors.crimson)
                else -> OperatorProfileContent(
                    state = state,
                    showStartChat = showStartChat,
                    onStartChat = onStartChat,
                    onOpenMemorySettings = onOpenMemorySettings,
                    onOpenChatSearch = onOpenChatSearch,
                    onOpenDeletedMessages = onOpenDeletedMessages,
                    onOpenTrustHistory = onOpenTrustHistory,
                    onSetTimeMode = onSetTimeMode,
                    onOpenWardrobe = { wardrobeOpen = true },
                    onOpenSkinDescription = { skinDescriptionOpen = true },
                    onJsonChange = onJsonChange,
                    onApplyRaw = onApplyRaw,
                    onSetValue = onSetValue,
                    onAddItem = onAddItem,
                    onRequestRemove = onRequestRemove,
                    onEnterRawEdit = onEnterRawEdit,
                    rawEditorExpanded = rawEditorExpanded,
                    loreExpanded = loreExpanded,
                    onEditLore = { editingLore = it },
                    onAddLore = { loreDialogOpen = true },
                    onReplyCountChange = onReplyCountChange,
                    onReplySettingsCommit = onReplySettingsCommit,
                    onReplyCountWeightChange = onReplyCountWeightChange,
                    onReplyLengthLevelChange = onReplyLengthLevelChange,
                    onReplyLengthWeightChange = onReplyLengthWeightChange,
                    replySettingsExpanded = replySettingsExpanded,
                    onClearChatRecords = { clearChatOpen = true },
                    onDeleteOperatorMemory = { deleteMemoryOpen = true },
                    onDeleteCustomOperator = { deleteCustomOpen = true },
                    onDismissNotice = onDismissNotice,
                    onSave = onSave,
                    onReset = { resetConfirmOpen = true },
                )
            }
        }
    }
    // Selecting a portrait closes the wardrobe, but the primary action only opens a preview on top
    // of it, so the wardrobe is still open once the preview closes.
    if (wardrobeOpen) {
        WardrobeDialog(
            items = state.portraits,
            selectedId = state.selectedPortrait,
            jsonText = state.jsonText,
            onSelect = {
                onSelectPortrait(it)
                wardrobeOpen = false
            },
            onPrimaryAction = { previewPortrait = it },
            onUpload = onUploadPortrait,
            onUpdate = onUpdatePortrait,
            onDelete = onDeletePortrait,
            onClose = { wardrobeOpen = false },
        )
    }
    // The preview shows while previewPortrait is non-null; closing it clears the item.
    previewPortrait?.let { item ->
        PortraitPreviewDialog(
            imagePath = item.path,
            label = item.label,
            onClose = { previewPortrait = null },
        )
    }
    if (skinDescriptionOpen) {
        // 重新解析档案 JSON；解析失败时按无文档处理。
        val doc = remember(state.jsonText) { runCatching { JSONObject(state.jsonText) }.getOrNull() }
        // A null entry, when no portrait matches the selected id, yields an empty label and the
        // fallback description.
        val entry = state.portraits.firstOrNull { it.id == state.selectedPortrait }
        // Built-in skins take their description from the profile JSON; custom skins carry it inline.
        val body = (if (entry?.isBuiltin == true) skinDescription(doc, entry.id) else entry?.description)
            .orEmpty().ifBlank { "这件立绘没有填写描述。" }
        SkinDescriptionDialog(
            label = entry?.label.orEmpty(),
            description = body,
            onClose = { skinDescriptionOpen = false },
        )
    }
    // 双确认删除自定义干员。
    if (deleteCustomOpen) {
        // The flag is cleared before the callback runs, so the dialog is not composed again even
        // if the callback changes state synchronously. The reset, clear-chat and delete-memory
        // dialogs follow the same order.
        DoubleConfirmDialog(
            title = "删除自定义干员「${state.nameCn}」？",
            warning = "所有博士人格中的数据都会被清理，本地图片会被删除。",
            finalTitle = "再次确认删除？",
            finalWarning = "该干员的会话、聊天记录、记忆、状态、信赖历史与私设将全部消失，且无法恢复。",
            confirmLabel = "确认删除",
            onDismiss = { deleteCustomOpen = false },
            onConfirm = {
                deleteCustomOpen = false
                onDeleteCustomOperator()
            },
        )
    }
    // 双确认重置：第二步把当前内容覆盖为首次保存前的原始档案。
    if (resetConfirmOpen) {
        DoubleConfirmDialog(
            title = "重置这份档案？",
            warning = "会用首次保存前的原始档案覆盖当前内容，当前修改将丢失。",
            finalTitle = "再次确认重置？",
            finalWarning = "重置后本次全部改动都会丢失，且无法撤销。",
            confirmLabel = "确认重置",
            onDismiss = { resetConfirmOpen = false },
            onConfirm = {
                resetConfirmOpen = false
                onReset()
            },
        )
    }
    // 双确认清理当前干员的全部会话聊天记录。
    if (clearChatOpen) {
        DoubleConfirmDialog(
            title = "清理聊天记录？",
            warning = "会删除该干员全部会话中的聊天记录；已生成的记忆与自定义设定保留。",
            finalTitle = "再次确认清理？",
            finalWarning = "聊天记录删除后无法恢复，但记忆仍可正常使用。",
            confirmLabel = "确认清理",
            onDismiss = { clearChatOpen = false },
            onConfirm = {
                clearChatOpen = false
                onClearChatRecords()
            },
        )
    }
    // 双确认删除该干员的记忆。
    if (deleteMemoryOpen) {
        DoubleConfirmDialog(
            title = "删除该干员的记忆？",
            warning = "会删除全部短期 / 中期 / 长期记忆、当前状态与信赖值；已有聊天记录仍可查看，但会被归档。",
            finalTitle = "再次确认删除记忆？",
            finalWarning = "删除后无法恢复；后续对话不会调用归档前的聊天记录，也不再参与记忆总结。",
            confirmLabel = "确认删除",
            onDismiss = { deleteMemoryOpen = false },
            onConfirm = {
                deleteMemoryOpen = false
                onDeleteOperatorMemory()
            },
        )
    }
    // Two-step guard before removing an item; both flags reset when the pending request changes.
    val pending = state.pendingDelete
    // A pending removal is confirmed in up to two steps. Ticking "本次修改不再提示" on the first step
    // confirms at once with onConfirmDelete(true); otherwise it moves to a second, danger-styled
    // step that confirms with onConfirmDelete(false). Dismissing either step calls onCancelDelete.
    if (pending != null) {
        // Keyed on the pending request, so a new removal starts unticked even if the last one was
        // acked. Compose keys compare with equals, so an equal pending request keeps the old
        // flags.
        var acked by remember(pending) { mutableStateOf(false) }
        // false shows step one, true shows step two. It resets to step one for each new pending
        // request.
        var step by remember(pending) { mutableStateOf(false) }
        if (!step) {
            ArkDialog(
                title = "删除这一项？",
                onDismiss = onCancelDelete,
                kicker = "CONFIRM · 01 / 02",
                confirmLabel = "继续",
                confirmEnglish = "NEXT",
                onConfirm = {
                    if (acked) onConfirmDelete(true) else step = true
                },
                bodyContent = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only read by step one's confirm; it has no effect once the second step
                        // is shown.
                        ArkCheckbox(
                            checked = acked,
                            onCheckedChange = { acked = it },
                        )
                        Text(
                            "本次修改不再提示",
                            style = TextStyle(fontFamily = PerchSans, fontSize = 11.sp, letterSpacing = 0.02.em),
                            color = ArkTheme.colors.ink2,
                        )
                    }
                },
            ) {
                Text("删除后该项将从档案中移除。", color = ArkTheme.colors.ink2)
            }
        } else {
            ArkDialog(
                title = "再次确认删除这一项？",
                onDismiss = onCancelDelete,
                kicker = "CONFIRM · 02 / 02",
                confirmLabel = "确认删除",
                confirmEnglish = "CONFIRM",
                onConfirm = { onConfirmDelete(false) },
                danger = true,
            ) {
                Text("删除后该项将从档案中移除。", color = ArkTheme.colors.ink2)
            }
        }
    }
    // A null initial and a null onDelete make this the create path, where no delete action is
    // passed. Saving closes the dialog.
    if (loreDialogOpen) {
        LoreEditorDialog(
            initial = null,
            onDismiss = { loreDialogOpen = false },
            onSave = {
                onSaveLore(it)
                loreDialogOpen = false
            },
            onDelete = null,
        )
    }
    // The edit path is separate from the create flag, so the two can be open independently. Saving
    // or deleting clears editingLore, which closes the dialog. Delete passes only the entry's
    // name.
    editingLore?.let { entry ->
        LoreEditorDialog(
            initial = entry,
            onDismiss = { editingLore = null },
            onSave = { edited ->
                onSaveLore(edited)
                editingLore = null
            },
            onDelete = { name ->
                onDeleteLore(name)
                editingLore = null
            },
        )
    }
}
