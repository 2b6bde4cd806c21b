package cn.norberio.perch.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.perchSans

/**
 * A Square Ark filter chip. Hairline-bordered; the selected state uses the primary color
 * and the active state uses the run color, which takes precedence over selection.
 *
 * @param modifier Chip size and spacing modifier
 * @param selected Whether filter is selected
 * @param active Whether active condition is present
 * @param enabled Whether to handle click events
 * @param onClick Click event callback
 * @param text Label text
 */
@Composable
fun ArkChip(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    val colors = ArkTheme.colors
    // Order matters: active is tested before selected, so a chip that is both uses the run colors,
    // not the primary ones.
    val fill = when {
        active -> colors.runDim
        selected -> colors.primaryDim
        else -> colors.surface2
    }
    val border = when {
        active -> colors.run
        selected -> colors.primaryLine
        else -> colors.hair
    }
    // Disabled is tested first, so a disabled chip shows ink3 text even while active or selected;
    // its fill and border still follow active or selected.
    val ink = when {
        !enabled -> colors.ink3
        active -> colors.run
        selected -> colors.primary
        else -> colors.ink2
    }
    // The chip is clickable only when enabled and onClick is non-null; a null onClick gives a
    // display-only chip even when enabled.
    Box(
        modifier = modifier
            .heightIn(min = 28.dp)
            .then(if (enabled && onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .arkPanel(
                shape = cardShape(ArkDimens.notchSm),
                fill = fill,
                border = border,
                borderWidth = ArkDimens.hairline,
            )
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Labels stay on one line and are cut with an ellipsis, so the chip never grows taller
        // than its 28dp minimum because of long text.
        Text(
            text = text,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = perchSans,
                letterSpacing = 0.08.em,
            ),
            color = ink,
        )
    }
}
