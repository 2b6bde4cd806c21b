/*
 * Draws a full-width list panel on the theme's surface2 color, with a vertical accent bar painted
 * along its left edge and the caller's content stacked in a padded column inside.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme

/** surface2 面板，左侧 2dp 强调色竖条。 */
@Composable
fun ArkListCard(
    modifier: Modifier = Modifier,
    accent: Color = ArkTheme.colors.primary,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = ArkTheme.colors
    Box(
        modifier
            .fillMaxWidth()
            .background(colors.surface2)
            .drawWithContent {
                // Content is drawn first so the accent bar is painted over it; the rect starts at
                // the top-left corner, is accentEdge wide in pixels and spans the box's full
                // height.
                drawContent()
                drawRect(accent, size = Size(ArkDimens.accentEdge.toPx(), size.height))
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Start padding is 12dp against 8dp elsewhere, so content sits further from the left edge
        // where the bar is drawn.
        Column(
            Modifier.padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
