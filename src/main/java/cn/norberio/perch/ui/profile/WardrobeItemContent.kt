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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.components.OperatorImage
import cn.norberio.perch.ui.theme.ArkTheme
import coil3.compose.SubcomposeAsyncImage

/**
 * Draws one wardrobe cell. Clicking it stores the item's id in pending, which marks that cell as
 * selected.
 */
class WardrobeItemContent(
    private val items: List<Any?>,
    private val pending: MutableState<String>,
    private val context: Context
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Mark which of the scope and index arguments changed since the last composition
        var dirty = changed
        // When the caller has not already reported whether scope changed, ask the composer and
        // record the result.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip the body only when neither argument changed and skipping is allowed; otherwise
        // recompose the cell.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            // Every entry in items must be a PortraitItem; any other type throws
            // ClassCastException here.
            val item = items[index] as PortraitItem
            composer.startReplaceGroup(-1459931817)
            sourceInformation(
                composer,
                "CN(item)*1100@49658L21,1091@49212L3671:OperatorProfileScreen.kt#nl84ev",
            )
            // Selection is matched by id, so items that share an id are highlighted together.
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
                Box(Modifier.fillMaxWidth().height(130.dp)) {
                    // Null or blank paths skip image loading and show the placeholder text
                    // directly.
                    if (!item.path.isNullOrBlank()) {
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
                Text(item.label, maxLines = 1, style = MaterialTheme.typography.labelMedium)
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
            // Must pair with startReplaceGroup above to keep the composer's groups balanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the cell's previous output is kept as is.
            composer.skipToGroupEnd()
        }
    }
}
