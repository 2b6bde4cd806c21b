/*
 * Draws an 18dp square checkbox that never stores its own state: it fills and borders itself in
 * the primary color and shows a check glyph when `checked` is true, and a click reports `!checked`
 * to the callback, so the caller must keep the value and pass it back.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkRectShape

/**
 * A square Ark checkbox mark, 18dp in size. When enabled, clicking it toggles the checked state.
 */
@Composable
fun ArkCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = ArkTheme.colors
    // When disabled, no click modifier is added, so taps do nothing and the look is unchanged.
    Box(
        modifier = modifier
            .size(18.dp)
            .then(if (enabled) Modifier.clickable { onCheckedChange(!checked) } else Modifier)
            .arkPanel(
                shape = arkRectShape,
                fill = if (checked) colors.primary else Color.Transparent,
                border = if (checked) colors.primary else colors.hair,
                borderWidth = ArkDimens.hairline,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Unchecked leaves the box empty, with a transparent fill and a hair-colored border.
        if (checked) {
            Text(
                text = "✓",
                color = colors.primaryInk,
                style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}
