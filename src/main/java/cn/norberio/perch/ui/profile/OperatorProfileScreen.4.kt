package cn.norberio.perch.ui.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.components.ArkDialog
import org.json.JSONObject

/**
 * Wardrobe picker dialog. Picking an item only sets a local pending id; the caller hears of it
 * through onApply. The description, meta-edit and delete dialogs each open while their target
 * state is non-null and close when it goes back to null.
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
    // Starts on the selected id only when that id is in items, otherwise null; the effect below
    // then falls back to the first item.
    var pending by remember { mutableStateOf(items.firstOrNull { it.id == selected }?.id) }
    var deleteTarget by remember { mutableStateOf<PortraitItem?>(null) }
    var skinTarget by remember { mutableStateOf<PortraitItem?>(null) }
    var metaTarget by remember { mutableStateOf<PortraitItem?>(null) }
    val pendingItem = items.firstOrNull { it.id == pending }
    val context = LocalContext.current

    // Follow list/selection updates: if current pending no longer exists, fall back.
    LaunchedEffect(items, selected) {
        // A pending id that is still in the list is kept even when selected changes, so a choice
        // not yet applied survives a refresh.
        if (pending == null || items.none { it.id == pending }) {
            pending = items.firstOrNull { it.id == selected }?.id ?: items.firstOrNull()?.id
        }
    }

    // A cancelled pick delivers a null uri, so onUpload is never called with null.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            onUpload(uri)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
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

    skinTarget?.let { item ->
        val description = remember(jsonText) {
            // Malformed JSON gives null instead of throwing during composition, and the parse
            // reruns only when jsonText changes.
            runCatching { JSONObject(jsonText) }.getOrNull()
        }
        // Built-in items take their text from the JSON by id; user items use their own
        // description, with a hint shown when it is blank.
        val text = if (item.isBuiltin) {
            skinDescription(description, item.id)
        } else {
            item.description.ifBlank { "尚未填写着装描述，可点「编辑」补充。" }
        }
        SkinDescriptionDialog(
            title = item.label,
            description = text,
            onDismiss = { skinTarget = null },
        )
    }

    metaTarget?.let { item ->
        PortraitMetaDialog(
            item = item,
            onDismiss = { metaTarget = null },
            onSave = { l, d -> onEdit(item, l, d); metaTarget = null },
        )
    }

    deleteTarget?.let { item ->
        ArkDialog(
            title = "删除立绘「${item.label}」？",
            subtitle = "CONFIRM · DELETE PORTRAIT",
            confirmText = "删除",
            confirmCaption = "DELETE",
            onConfirm = { onDelete(item); deleteTarget = null },
            onDismiss = { deleteTarget = null },
            destructive = true,
        ) {}
    }
}
