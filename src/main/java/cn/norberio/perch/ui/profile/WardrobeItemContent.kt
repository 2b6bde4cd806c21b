/*
 * Renders one cell of a portrait grid for a given index by casting the entry at that index to
 * PortraitItem, so every entry must be a PortraitItem or the cast throws. A cell is highlighted
 * when the item's id matches wardrobePendingValue(pending), and tapping it passes the id to
 * setWardrobePending. The cell shows the portrait, which is loaded asynchronously from the path
 * resolved by OperatorImage. Below the portrait come the label and a source tag. The items list,
 * pending state and context are captured at construction and read again on each composition of a
 * cell.
 */
package cn.norberio.perch.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.components.OperatorImage
import cn.norberio.perch.ui.theme.ArkTheme
import coil3.compose.SubcomposeAsyncImage

class WardrobeItemContent(
    private val items: List<Any?>,
    private val pending: MutableState<String>,
    private val context: Context
) {
    /** 网格单元内容：作为 LazyVerticalGrid 的 itemContent 按下标绘制一格。 */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item = items[index] as PortraitItem
        val selected = item.id == wardrobePendingValue(pending)
        val cellBackground =
            if (selected) ArkTheme.colors.primaryDim else ArkTheme.colors.surface2
        val tapCell =
            Modifier.background(cellBackground).clickable(
                onClick = remember(item) {
                    { setWardrobePending(pending, item.id) }
                },
            ).padding(8.dp)
        Column(
            tapCell,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image area has a fixed 130.dp height, so cells keep the same size whether the
            // image loads, fails or is absent.
            Box(Modifier.fillMaxWidth().height(130.dp)) {
                // A null or blank path, for example "  ", skips the loader and shows the same
                // placeholder text as the error slot.
                if (!item.path.isNullOrBlank()) {
                    // While loading, a centered spinner is shown, and on failure the placeholder
                    // text appears. On success, ContentScale.Fit scales the image so the whole
                    // portrait stays inside the box.
                    SubcomposeAsyncImage(
                        model = OperatorImage.resolve(item.path, context),
                        contentDescription = item.label,
                        modifier = Modifier.fillMaxSize(),
                        loading = {
                            CircularProgressIndicator(Modifier.align(Alignment.Center))
                        },
                        error = {
                            Text(
                                "无立绘",
                                Modifier.align(Alignment.Center),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        },
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text(
                        "无立绘",
                        Modifier.align(Alignment.Center),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // maxLines = 1 keeps a long label from making the cell taller.
            Text(item.label, maxLines = 1, style = MaterialTheme.typography.labelMedium)
            // Only "builtin" and "custom" map to their own tags, and any other source value, null
            // included, gets the else tag.
            Text(
                when (item.source) {
                    "builtin" -> "内置"
                    "custom" -> "自定义"
                    else -> "上传"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
