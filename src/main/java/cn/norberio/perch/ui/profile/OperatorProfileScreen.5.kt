package cn.norberio.perch.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.components.ArkButton
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.dialogShape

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
                emphasized = true,
            )
            Spacer(Modifier.height(8.dp))
            // The fixed 360dp height bounds the lazy grid inside this column and keeps the action
            // rows below it in place however many portraits there are; with 152dp tiles and 8dp
            // gaps about two rows show before scrolling.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(360.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Cells are keyed by id, so ids must be unique across built-in and uploaded
                // portraits, since a duplicate key makes the lazy grid throw. Stable keys also
                // keep each cell's state attached to its item when the list changes.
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
                                    // The selected cell is told apart only by this fill, since
                                    // every tile has the same border.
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
                            // Inside a 152dp tile with 6dp padding, 140dp is left: 120dp for the
                            // image, 4dp spacing and about 16dp for the name label. A taller label
                            // is clipped.
                            ProfilePortrait(
                                imageRef = item.imageRef,
                                context = context,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(120.dp),
                                contentDescription = item.name,
                            )
                            Text(item.name, style = MaterialTheme.typography.labelSmall)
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
                ArkTextAction(
                    "预览",
                    { if (selectedItem != null) onPreview(selectedItem) },
                    enabled = selectedItem != null,
                    emphasized = true,
                )
                ArkTextAction(
                    "描述",
                    { if (selectedItem != null) describeTarget.value = selectedItem },
                    enabled = selectedItem != null,
                    emphasized = true,
                )
                // Edit and delete appear only for an uploaded portrait: built-in items and an
                // empty selection produce neither action, so those callbacks never receive a
                // built-in item.
                selectedItem?.takeUnless { item -> item.isBuiltin }?.let { item ->
                    ArkTextAction("编辑", { editTarget.value = item }, emphasized = true)
                    ArkTextAction(
                        "删除",
                        { deleteTarget.value = item },
                        color = ArkTheme.colors.danger,
                        emphasized = true,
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
                // Equal weights split the row evenly between cancel and use.
                ArkButton(
                    "取消",
                    onDismiss,
                    modifier = Modifier.weight(1f),
                    primary = false,
                    emphasized = true,
                )
                ArkButton(
                    text = "使用",
                    onClick = { selectedId.value?.let(onUse) },
                    enabled = selectedId.value != null,
                    modifier = Modifier.weight(1f),
                    emphasized = true,
                )
            }
        }
    }
}
