/*
 * Renders an operator profile screen in Compose: a top bar, then either a loading spinner, a load
 * error, or the profile content, with a set of dialogs layered above it. All data arrives in
 * OperatorProfileUiState and every change leaves through callbacks. The screen itself keeps only
 * dialog visibility flags and edit targets in remembered state. Destructive actions pass through
 * two-step confirmation dialogs before their callback fires. The wardrobe dialog holds its pending
 * pick and sub-dialog targets as ordinary state and hands them to its content through
 * ForwardingState wrappers, so writes from the grid land back in the wardrobe's own state.
 */
package cn.norberio.perch.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.components.ArkButton
import cn.norberio.perch.ui.components.ArkCheckbox
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.components.DoubleConfirmDialog
import cn.norberio.perch.ui.portrait.PortraitPreviewDialog
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkRectShape
import cn.norberio.perch.ui.theme.dialogShape
import cn.norberio.perch.ui.theme.perchMono
import cn.norberio.perch.ui.theme.perchSans
import cn.norberio.perch.ui.worldbook.LoreEditorDialog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless toward the profile data: everything shown comes from state, and every edit is
 * forwarded to a callback. The local flags only decide which overlay is visible, and each dialog
 * below is drawn after the Scaffold, so it stacks above the content. Several content actions do
 * not call their callback directly but open a confirmation first, namely reset, clear chat, delete
 * memory and delete custom operator; the callback runs only from that dialog's final confirm.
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
    // True while the wardrobe dialog is shown; set from the content's wardrobe action and cleared
    // on apply or dismiss.
    var wardrobeOpen by remember { mutableStateOf(false) }
    // Non-null shows the full-size preview; set from the wardrobe's preview action, so the preview
    // can sit on top of a still-open wardrobe.
    var previewPortrait by remember { mutableStateOf<PortraitItem?>(null) }
    // 皮肤描述文档弹层（打开时按当前选中皮肤取描述）。
    var skinDescriptionOpen by remember { mutableStateOf(false) }
    // 重置的双确认开关。
    var resetConfirmOpen by remember { mutableStateOf(false) }
    // 清理聊天记录 / 删除记忆各自的双确认开关。
    var clearChatOpen by remember { mutableStateOf(false) }
    var deleteMemoryOpen by remember { mutableStateOf(false) }
    // Gate for the custom-operator delete confirmation; the content only raises it, and
    // onDeleteCustomOperator runs from the second step.
    var deleteCustomOpen by remember { mutableStateOf(false) }
    // Kept as MutableState and passed down whole, so the content can toggle it and the expansion
    // survives the content leaving composition during loading.
    val rawEditorExpanded = remember { mutableStateOf(false) }
    val loreExpanded = remember { mutableStateOf(false) }
    // Non-null opens the lore editor on that entry; saving or deleting sets it back to null.
    var editingLore by remember { mutableStateOf<LoreEntry?>(null) }
    // Create path for a new lore entry, kept apart from editingLore so a new entry never starts
    // from an existing one.
    var loreDialogOpen by remember { mutableStateOf(false) }
    // Expansion of the reply settings panel, hoisted here for the same reason as
    // rawEditorExpanded.
    val replySettingsExpanded = remember { mutableStateOf(false) }
    Scaffold(
        topBar = { OperatorProfileTopBar(state, onBack) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: while isLoading is true the spinner wins even if loadError is
            // already set, and content is drawn only when neither applies.
            when {
                state.isLoading -> CircularProgressIndicator(Modifier.fillMaxWidth().padding(top = 80.dp).wrapContentWidth())
                state.loadError != null -> Text(state.loadError, Modifier.padding(16.dp), color = ArkTheme.colors.danger)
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
    // Apply forwards the chosen portrait id and closes the wardrobe; dismiss closes it without
    // selecting anything.
    if (wardrobeOpen) {
        WardrobeDialog(
            items = state.portraits,
            selected = state.selectedPortrait.orEmpty(),
            jsonText = state.jsonText,
            onApply = {
                onSelectPortrait(it)
                wardrobeOpen = false
            },
            onPreview = { previewPortrait = it },
            onUpload = onUploadPortrait,
            onEdit = onUpdatePortrait,
            onDelete = onDeletePortrait,
            onDismiss = { wardrobeOpen = false },
        )
    }
    // Closing the preview only clears previewPortrait, so the wardrobe underneath, if open, stays
    // as it was.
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
        // Null when no portrait is selected or the id is not in the list; then the title is empty
        // and the body falls back to the default text. For example, selectedPortrait "a" with
        // portraits [b, c] gives entry null.
        val entry = state.portraits.firstOrNull { it.id == state.selectedPortrait }
        // Built-in skins take their description from the profile JSON; custom skins carry it inline.
        val body = (if (entry?.isBuiltin == true) skinDescription(doc, entry.id) else entry?.description)
            .orEmpty().ifBlank { "这件立绘没有填写描述。" }
        // The body is already non-blank here, so the dialog's own blank fallback never shows on
        // this path.
        SkinDescriptionDialog(
            title = entry?.label.orEmpty(),
            text = body,
            onDismiss = { skinDescriptionOpen = false },
        )
    }
    // 双确认删除自定义干员。
    if (deleteCustomOpen) {
        // The flag is cleared before the callback, so the dialog is gone even if the callback
        // leads to navigation.
        DoubleConfirmDialog(
            title = "删除自定义干员「${state.nameCn}」？",
            message = "所有博士人格中的数据都会被清理，本地图片会被删除。",
            secondTitle = "再次确认删除？",
            secondMessage = "该干员的会话、聊天记录、记忆、状态、信赖历史与私设将全部消失，且无法恢复。",
            confirmLabel = "确认删除",
            onDismiss = { deleteCustomOpen = false },
            onConfirmed = {
                deleteCustomOpen = false
                onDeleteCustomOperator()
            },
        )
    }
    // 双确认重置：第二步把当前内容覆盖为首次保存前的原始档案。
    if (resetConfirmOpen) {
        // onReset runs only after the second step; the first step merely opens the second.
        DoubleConfirmDialog(
            title = "重置这份档案？",
            message = "会用首次保存前的原始档案覆盖当前内容，当前修改将丢失。",
            secondTitle = "再次确认重置？",
            secondMessage = "重置后本次全部改动都会丢失，且无法撤销。",
            confirmLabel = "确认重置",
            onDismiss = { resetConfirmOpen = false },
            onConfirmed = {
                resetConfirmOpen = false
                onReset()
            },
        )
    }
    // 双确认清理当前干员的全部会话聊天记录。
    if (clearChatOpen) {
        // Same two-step pattern as reset: dismissing at either step only clears the flag.
        DoubleConfirmDialog(
            title = "清理聊天记录？",
            message = "会删除该干员全部会话中的聊天记录；已生成的记忆与自定义设定保留。",
            secondTitle = "再次确认清理？",
            secondMessage = "聊天记录删除后无法恢复，但记忆仍可正常使用。",
            confirmLabel = "确认清理",
            onDismiss = { clearChatOpen = false },
            onConfirmed = {
                clearChatOpen = false
                onClearChatRecords()
            },
        )
    }
    // 双确认删除该干员的记忆。
    if (deleteMemoryOpen) {
        // Same pattern; the callback runs once, after the second confirm.
        DoubleConfirmDialog(
            title = "删除该干员的记忆？",
            message = "会删除全部短期 / 中期 / 长期记忆、当前状态与信赖值；已有聊天记录仍可查看，但会被归档。",
            secondTitle = "再次确认删除记忆？",
            secondMessage = "删除后无法恢复；后续对话不会调用归档前的聊天记录，也不再参与记忆总结。",
            confirmLabel = "确认删除",
            onDismiss = { deleteMemoryOpen = false },
            onConfirmed = {
                deleteMemoryOpen = false
                onDeleteOperatorMemory()
            },
        )
    }
    // Two-step guard before removing an item; both flags reset when the pending request changes.
    val pending = state.pendingDelete
    // The dialog shows while the state reports a pending removal; both outcomes go back out
    // through onConfirmDelete or onCancelDelete, and the state is expected to clear pendingDelete
    // afterwards.
    if (pending != null) {
        // Checkbox value; keyed on pending so a new removal request always starts unticked.
        var acked by remember(pending) { mutableStateOf(false) }
        // False shows step one, true shows step two; also reset for each new pending request.
        var step by remember(pending) { mutableStateOf(false) }
        // With the box ticked, step one confirms at once with true; unticked, it moves to step
        // two, which confirms with false. The Boolean passed therefore carries whether the user
        // asked not to be prompted again.
        if (!step) {
            ArkDialog(
                title = "删除这一项？",
                onDismiss = onCancelDelete,
                code = "CONFIRM · 01 / 02",
                confirmLabel = "继续",
                confirmSubLabel = "NEXT",
                onConfirm = {
                    if (acked) onConfirmDelete(true) else step = true
                },
                footerStart = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ArkCheckbox(
                            checked = acked,
                            onCheckedChange = { acked = it },
                        )
                        Text(
                            "本次修改不再提示",
                            style = TextStyle(fontFamily = perchSans, fontSize = 11.sp, letterSpacing = 0.02.em),
                            color = ArkTheme.colors.ink2,
                        )
                    }
                },
            ) {
                // The same body text appears in both steps; only the title, code and confirm
                // labels differ.
                Text("删除后该项将从档案中移除。", color = ArkTheme.colors.ink2)
            }
        } else {
            ArkDialog(
                title = "再次确认删除这一项？",
                onDismiss = onCancelDelete,
                code = "CONFIRM · 02 / 02",
                confirmLabel = "确认删除",
                confirmSubLabel = "CONFIRM",
                onConfirm = { onConfirmDelete(false) },
                danger = true,
            ) {
                Text("删除后该项将从档案中移除。", color = ArkTheme.colors.ink2)
            }
        }
    }
    // Create mode: no existing entry and no delete action; the dialog closes only after onSaveLore
    // has been called.
    if (loreDialogOpen) {
        LoreEditorDialog(
            existing = null,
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
    // id.
    editingLore?.let { entry ->
        LoreEditorDialog(
            existing = entry,
            onDismiss = { editingLore = null },
            onSave = { edited ->
                onSaveLore(edited)
                editingLore = null
            },
            onDelete = { id ->
                onDeleteLore(id)
                editingLore = null
            },
        )
    }
}

/**
 * Title falls back to the bare label when the name is blank; with nameCn "X" it reads "档案 · X".
 */
@Composable
private fun OperatorProfileTopBar(state: OperatorProfileUiState, onBack: () -> Unit) {
    ArkTopBar(
        title = if (state.nameCn.isBlank()) "档案" else "档案 · ${state.nameCn}",
        subtitle = "OPERATOR PROFILE",
        actions = { ArkIconButton("返回", onBack) },
    )
}

/**
 * Writes the given entry into the holder; whoever reads selected sees the new entry on the next
 * read.
 */
private fun selectLoreEntry(entry: LoreEntry, selected: MutableState<LoreEntry>) {
    selected.value = entry
}

// Hides the dialog first, then runs the follow-up action.
private fun dismissThen(action: () -> Unit, dialog: MutableState<Boolean>) {
    // The flag is cleared before the action, so the dialog closes even when the action throws.
    dialog.value = false
    action()
}

// Runs the action straight away once confirmed; otherwise raises the confirmation prompt.
private fun confirmOrPrompt(
    onConfirmed: (Boolean) -> Unit,
    confirmed: MutableState<Boolean>,
    prompt: MutableState<Boolean>,
) {
    // Passes true on the confirmed path, matching the ticked-checkbox branch of the pending-delete
    // dialog.
    if (confirmed.value) {
        onConfirmed(true)
    } else {
        prompt.value = true
    }
}

/**
 * Collapsible read-only view of the raw JSON. The expansion flag is local to this composable, so
 * it starts collapsed each time the section enters composition, and editing is reached only
 * through onEnterEdit.
 */
@Composable
internal fun RawJsonSection(text: String, onEnterEdit: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .arkPanel(arkRectShape, ArkTheme.colors.surface2, ArkTheme.colors.hair, ArkDimens.hairline)
            .padding(12.dp),
    ) {
        // The whole header row toggles expansion, not just the label on the right.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("JSON 原文", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(
                if (expanded) "收起" else "展开",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            // Height is capped at 360dp and the text scrolls inside it, so a long document does
            // not push the rest of the page down.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .background(ArkTheme.colors.surface3),
            ) {
                // Lets the user select and copy parts of the JSON without entering edit mode.
                SelectionContainer {
                    Text(
                        text,
                        modifier = Modifier.verticalScroll(rememberScrollState()).padding(10.dp),
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = perchMono),
                    )
                }
            }
            // The edit action is only reachable while the section is expanded.
            ArkTextAction("编辑原文", onEnterEdit)
        }
    }
}

/**
 * Picker for the current portrait. The tapped tile is only a pending choice until "使用" sends its
 * id to onApply. Preview goes straight to the caller, while describe, edit and delete each open
 * their own sub-dialog driven by a nullable target.
 */
@Composable
private fun WardrobeDialog(
    items: List<PortraitItem>,
    selected: String,
    jsonText: String,
    onApply: (String) -> Unit,
    onPreview: (PortraitItem) -> Unit,
    onUpload: (Uri) -> Unit,
    onEdit: (PortraitItem, String, String) -> Unit,
    onDelete: (PortraitItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded with selected only if it exists in items, otherwise null; the effect below then picks
    // a fallback.
    var pending by remember { mutableStateOf(items.firstOrNull { it.id == selected }?.id) }
    var deleteTarget by remember { mutableStateOf<PortraitItem?>(null) }
    var skinTarget by remember { mutableStateOf<PortraitItem?>(null) }
    var metaTarget by remember { mutableStateOf<PortraitItem?>(null) }
    // Recomputed on every composition, so it follows both pending and the latest list.
    val pendingItem = items.firstOrNull { it.id == pending }
    val context = LocalContext.current

    // Follow list/selection updates: if current pending no longer exists, fall back.
    LaunchedEffect(items, selected) {
        // Runs on start and whenever items or selected change. It keeps a still-valid pending;
        // otherwise it prefers selected, then the first item. With selected "a" and items [b, c]
        // pending becomes "b"; with an empty list it becomes null and "使用" is disabled.
        if (pending == null || items.none { it.id == pending }) {
            pending = items.firstOrNull { it.id == selected }?.id ?: items.firstOrNull()?.id
        }
    }

    // The system photo picker returns null on cancel, which is ignored; a picked image goes
    // straight to onUpload with no local state change.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            onUpload(uri)
        }
    }

    // The content goes through wardrobeDialogContent so plain values and setters can be handed
    // over as MutableState.
    Dialog(onDismissRequest = onDismiss) {
        // Each target is passed with its setter, so the content can open a sub-dialog by writing
        // to the target.
        wardrobeDialogContent(
            launcher,
            items,
            context,
            pending,
            pendingItem,
            onPreview,
            skinTarget,
            metaTarget,
            deleteTarget,
            onDismiss,
            onApply,
            onSelect = { pending = it },
            onSetSkinTarget = { skinTarget = it },
            onSetMetaTarget = { metaTarget = it },
            onSetDeleteTarget = { deleteTarget = it },
        )
    }

    // Built-in portraits read their text from the profile JSON; an unparsable JSON gives a null
    // doc and so an empty description.
    skinTarget?.let { item ->
        val doc = remember(jsonText) {
            runCatching { JSONObject(jsonText) }.getOrNull()
        }
        // A built-in skin with no data yields an empty string, which leaves SkinDescriptionDialog
        // to show its own fallback; uploaded portraits get a fallback that points to the edit
        // action.
        val text = if (item.isBuiltin) {
            skinDescription(doc, item.id)
        } else {
            item.description.ifBlank { "尚未填写着装描述，可点「编辑」补充。" }
        }
        SkinDescriptionDialog(
            title = item.label,
            text = text,
            onDismiss = { skinTarget = null },
        )
    }

    // Saves the edited label and description through onEdit, then closes; dismiss discards the
    // typed values.
    metaTarget?.let { item ->
        PortraitMetaDialog(
            item = item,
            onDismiss = { metaTarget = null },
            onConfirm = { label, description -> onEdit(item, label, description); metaTarget = null },
        )
    }

    // Confirm deletes and clears the target in that order; the dialog has no body, as the title
    // names the portrait.
    deleteTarget?.let { item ->
        ArkDialog(
            title = "删除立绘「${item.label}」？",
            code = "CONFIRM · DELETE PORTRAIT",
            confirmLabel = "删除",
            confirmSubLabel = "DELETE",
            onConfirm = { onDelete(item); deleteTarget = null },
            onDismiss = { deleteTarget = null },
            danger = true,
        ) {}
    }
}

// Content of the wardrobe dialog: the upload button, the portrait grid, and the preview,
// describe, edit, delete and use actions.
@Composable
private fun WardrobeDialogContent(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    portraits: List<PortraitItem>,
    context: Context,
    selectedId: MutableState<String?>,
    selectedItem: PortraitItem?,
    onPreview: (PortraitItem) -> Unit,
    describeTarget: MutableState<PortraitItem?>,
    editTarget: MutableState<PortraitItem?>,
    deleteTarget: MutableState<PortraitItem?>,
    onDismiss: () -> Unit,
    onUse: (String) -> Unit,
) {
    // Stateless: every selection and target lives in the MutableState parameters, which here
    // forward to WardrobeDialog.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .arkPanel(
                dialogShape(),
                ArkTheme.colors.surface,
                ArkTheme.colors.hairStrong,
                ArkDimens.hairline,
            ),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("衣橱", style = MaterialTheme.typography.titleMedium)
            Text(
                "选中后作为当前立绘；内置立绘的着装描述会进入提示词，上传立绘以「着装描述」字段为准。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            ArkButton(
                text = "上传新立绘",
                onClick = {
                    launcher.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                primary = false,
            )
            Spacer(Modifier.height(8.dp))
            // Two fixed columns in a fixed 360dp box, so a long list scrolls inside the dialog
            // instead of stretching it.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(360.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by id, which lazy grids require to be unique, so two portraits sharing an
                // id would make the grid throw.
                items(
                    items = portraits,
                    key = { item -> item.id },
                ) { item ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(152.dp)
                            .arkPanel(
                                dialogShape(),
                                if (item.id == selectedId.value) {
                                    // The tile of the pending id is highlighted; tapping any tile
                                    // writes its id to selectedId, which forwards to pending.
                                    MaterialTheme.colorScheme.primaryContainer
                                } else {
                                    Color.Transparent
                                },
                                ArkTheme.colors.hairStrong,
                                ArkDimens.hairline,
                            )
                            .clickable { selectedId.value = item.id },
                    ) {
                        Column(
                            modifier = Modifier.padding(6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // The label doubles as the image's content description for
                            // accessibility.
                            ProfilePortrait(
                                imageRef = item.path,
                                context = context,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(120.dp),
                                contentDescription = item.label,
                            )
                            Text(item.label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Preview and describe act on the pending item and are disabled when nothing is
                // pending.
                ArkTextAction(
                    "预览",
                    { if (selectedItem != null) onPreview(selectedItem) },
                    enabled = selectedItem != null,
                )
                ArkTextAction(
                    "描述",
                    { if (selectedItem != null) describeTarget.value = selectedItem },
                    enabled = selectedItem != null,
                )
                // Edit and delete appear only for uploaded portraits; built-in ones can only be
                // previewed, described and used.
                selectedItem?.takeUnless { item -> item.isBuiltin }?.let { item ->
                    ArkTextAction("编辑", { editTarget.value = item })
                    ArkTextAction(
                        "删除",
                        { deleteTarget.value = item },
                        color = ArkTheme.colors.danger,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ArkButton(
                    "取消",
                    onDismiss,
                    modifier = Modifier.weight(1f),
                    primary = false,
                )
                // Sends the pending id, not the already-selected one, and is disabled while
                // nothing is pending.
                ArkButton(
                    text = "使用",
                    onClick = { selectedId.value?.let(onUse) },
                    enabled = selectedId.value != null,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Fields are seeded from the item and keyed on its id, so opening another portrait reseeds them.
 * Values are passed on as typed, without trimming.
 */
@Composable
private fun PortraitMetaDialog(
    item: PortraitItem,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var label by remember(item.id) { mutableStateOf(item.label) }
    var description by remember(item.id) { mutableStateOf(item.description) }
    ArkDialog(
        title = "编辑立绘信息",
        onDismiss = onDismiss,
        code = "DLG · PORTRAIT META",
        confirmLabel = "保存",
        confirmSubLabel = "SAVE",
        onConfirm = { onConfirm(label, description) },
    ) {
        ArkTextField(
            value = label,
            onValueChange = { label = it },
            label = "标签（衣橱里显示的名字）",
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        ArkTextField(
            value = description,
            onValueChange = { description = it },
            label = "着装描述（选中后写入提示词）",
            singleLine = false,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The title is prefixed with a fixed label; the body scrolls within 420dp and can be selected and
 * copied.
 */
@Composable
private fun SkinDescriptionDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit,
) {
    ArkDialog(
        title = "立绘描述 · $title",
        onDismiss = onDismiss,
        code = "DLG · SKIN TEXT",
        dismissLabel = "关闭",
    ) {
        // Blank text gets a fallback here, so callers may pass an empty string.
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

// Builds the readable skin description (body type, appearance, clothing) for one skin key
// from the portrait JSON; returns an empty string when the data is missing.
private fun skinDescription(root: JSONObject?, skinKey: String?): String {
    // Empty result for a missing document, a blank key or a missing entry; callers treat empty as
    // "no description".
    if (root == null || skinKey.isNullOrBlank()) return ""
    // Reads root.skin[skinKey]; a missing object or a non-object value gives null and therefore
    // "".
    val skin = root.optJSONObject("skin")?.optJSONObject(skinKey) ?: return ""
    // Lines are joined with newlines. For body_type " slim ", appearance {hair: "silver"} and
    // clothing {main_colors: ["black", "", "red"]} the result is "体型：slim", "外貌：", "  头发：silver",
    // "着装：", "  主色：black、red".
    return buildList {
        // optString returns "" for a missing key, so absent fields drop out through the blank
        // check.
        val bodyType = skin.optString("body_type").trim()
        if (bodyType.isNotBlank()) add("体型：$bodyType")
        skin.optJSONObject("appearance")?.let { appearance ->
            val lines = buildList {
                val raceFeatures = appearance.optString("race_features").trim()
                if (raceFeatures.isNotBlank()) add("种族特征：$raceFeatures")
                val face = appearance.optString("face").trim()
                if (face.isNotBlank()) add("面部：$face")
                val hair = appearance.optString("hair").trim()
                if (hair.isNotBlank()) add("头发：$hair")
                val eyes = appearance.optString("eyes").trim()
                if (eyes.isNotBlank()) add("眼睛：$eyes")
            }
            // The section header is added only when at least one sub-line exists, so an appearance
            // object with only blank fields adds nothing.
            if (lines.isNotEmpty()) {
                add("外貌：")
                lines.forEach { add("  $it") }
            }
        }
        skin.optJSONObject("clothing")?.let { clothing ->
            val lines = buildList {
                val overallStyle = clothing.optString("overall_style").trim()
                if (overallStyle.isNotBlank()) add("整体风格：$overallStyle")
                // Colours are joined with "、" and accessories further down with "；".
                val mainColors = clothing.optJSONArray("main_colors").textList()
                if (mainColors.isNotEmpty()) add("主色：${mainColors.joinToString("、")}")
                val upperBody = clothing.optString("upper_body").trim()
                if (upperBody.isNotBlank()) add("上装：$upperBody")
                val chestFit = clothing.optString("chest_fit").trim()
                if (chestFit.isNotBlank()) add("胸部：$chestFit")
                val lowerBody = clothing.optString("lower_body").trim()
                if (lowerBody.isNotBlank()) add("下装：$lowerBody")
                val legwear = clothing.optString("legwear").trim()
                if (legwear.isNotBlank()) add("腿部：$legwear")
                val accessories = clothing.optJSONArray("accessories").textList()
                if (accessories.isNotEmpty()) add("配饰：${accessories.joinToString("；")}")
            }
            // Same rule as appearance: no header without content.
            if (lines.isNotEmpty()) {
                add("着装：")
                lines.forEach { add("  $it") }
            }
        }
    }.joinToString("\n")
}

/**
 * Null gives an empty list; each element is read as a string, trimmed, and dropped if blank,
 * keeping array order.
 */
private fun JSONArray?.textList(): List<String> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val value = array.optString(index).trim()
            if (value.isNotBlank()) add(value)
        }
    }
}

/**
 * 衣橱弹窗内容的入口：WardrobeDialog 以普通变量持有暂选项与各子弹窗目标，这里把「当前值 + 写回回调」
 * 包成 MutableState 交给 [WardrobeDialogContent]，内容里的读写都落回 WardrobeDialog 的状态。
 */
@Composable
private fun wardrobeDialogContent(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    items: List<PortraitItem>,
    context: Context,
    pending: String?,
    pendingItem: PortraitItem?,
    onPreview: (PortraitItem) -> Unit,
    skinTarget: PortraitItem?,
    metaTarget: PortraitItem?,
    deleteTarget: PortraitItem?,
    onDismiss: () -> Unit,
    onApply: (String) -> Unit,
    onSelect: (String?) -> Unit,
    onSetSkinTarget: (PortraitItem?) -> Unit,
    onSetMetaTarget: (PortraitItem?) -> Unit,
    onSetDeleteTarget: (PortraitItem?) -> Unit,
) {
    // New wrappers are built on each recomposition and hold the values of that moment; writes
    // reach WardrobeDialog's state, whose change triggers the next recomposition.
    WardrobeDialogContent(
        launcher,
        items,
        context,
        ForwardingState(pending, onSelect),
        pendingItem,
        onPreview,
        ForwardingState(skinTarget, onSetSkinTarget),
        ForwardingState(metaTarget, onSetMetaTarget),
        ForwardingState(deleteTarget, onSetDeleteTarget),
        onDismiss,
        onApply,
    )
}

/** 读取 [current]、写入交给 [write] 的 MutableState；不持有状态，重组时按新值重建。 */
private class ForwardingState<T>(private val current: T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * The getter returns the value captured at construction, so a read right after a write in the
     * same pass still sees the old value until recomposition builds a fresh wrapper.
     */
    override var value: T
        get() = current
        set(v) = write(v)

    /**
     * Supports destructuring as val (value, set) = state, returning the captured value and the
     * write function.
     */
    override fun component1(): T = current

    override fun component2(): (T) -> Unit = write
}

/** 衣橱格子里暂选的立绘 id。 */
internal fun wardrobePendingValue(pending: MutableState<String>): String = pending.value

/** 点选衣橱格子：把该立绘记为暂选。 */
internal fun setWardrobePending(pending: MutableState<String>, id: String) {
    // Plain assignment; the tile click in WardrobeDialogContent does the same write directly.
    pending.value = id
}
