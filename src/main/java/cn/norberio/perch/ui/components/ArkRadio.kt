/*
 * Renders a 16dp square selection box whose outline turns the primary color when selected and
 * holds a centered 8dp primary square; clicks are handled only if a callback is given.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkRectShape

/** 16dp 方框单选：选中主色实心方块（无圆点）。 */
@Composable
fun ArkRadio(
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val colors = ArkTheme.colors
    Box(
        modifier
            .size(16.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .arkPanel(
                arkRectShape,
                fill = Color.Transparent,
                border = if (selected) colors.primary else colors.hair,
                borderWidth = ArkDimens.hairline,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 8dp fill is centered by contentAlignment in the 16dp box, leaving a 4dp gap on every
        // side.
        if (selected) {
            Box(Modifier.size(8.dp).background(colors.primary))
        }
    }
}
