/*
 * Draws two kinds of tappable themed label. ArkButton picks its fill, border and text colors from
 * the enabled, primary and danger flags. It then draws a panel with a minimum size, a bold label
 * and an optional smaller sub label. ArkTextAction draws one small label and adds an outline only
 * when boxed is set. Both attach the click handler only when enabled, so a disabled control
 * ignores taps, and both read ArkTheme.colors on each composition.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans
import cn.norberio.perch.ui.theme.agentBubbleShape
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkRectShape
import cn.norberio.perch.ui.theme.cardShape

/**
 * Command button with an optional sub label. danger -> danger fill when primary,
 * danger border and text otherwise; flat -> rectangular shape instead of the bubble shape.
 */
@Composable
fun ArkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    danger: Boolean = false,
    subLabel: String? = null,
    flat: Boolean = false,
) {
    val c = ArkTheme.colors
    // Disabled is checked first, so a disabled danger button still gets surface3. An enabled
    // non-primary button is transparent whether or not danger is set.
    val bg = when {
        !enabled -> c.surface3
        primary && danger -> c.danger
        primary -> c.primary
        else -> Color.Transparent
    }
    // Enabled is not consulted here, so a disabled danger button keeps its danger border. Primary
    // without danger yields Unspecified, which the arkPanel call below turns into a zero border
    // width.
    val border = when {
        danger -> c.danger
        primary -> Color.Unspecified
        else -> c.hair
    }
    // Checks run in order, so enabled=false, primary=true and danger=true gives ink3 rather than
    // white. A non-primary danger button uses the danger color for its text.
    val txt = when {
        !enabled -> c.ink3
        primary && danger -> Color.White
        primary -> c.primaryInk
        danger -> c.danger
        else -> c.ink2
    }
    val shape = if (flat) arkRectShape else agentBubbleShape()
    // The size minimums come before clickable and the padding comes last, so the padding lies
    // inside the clickable area.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .widthIn(min = 72.dp)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .arkPanel(
                shape = shape,
                fill = bg,
                border = border,
                borderWidth = if (border == Color.Unspecified) 0.dp else ArkDimens.hairline,
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = text,
                color = txt,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = perchSans,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.1.em,
                ),
            )
            // Only a null sub label is skipped, and an empty string still adds a Text. The sub
            // label reuses the main text color at 75% alpha, so it also dims when the button is
            // disabled.
            if (subLabel != null) {
                Text(
                    text = subLabel,
                    color = txt.copy(alpha = 0.75f),
                    maxLines = 1,
                    style = TextStyle(
                        fontFamily = perchData,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.2.em,
                    ),
                )
            }
        }
    }
}

/** Compact text action without ArkButton's minimum size; boxed adds a hairline card outline. */
@Composable
fun ArkTextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = ArkTheme.colors.primary,
    boxed: Boolean = false,
) {
    val c = ArkTheme.colors
    // When boxed is false, horizontal padding is zero and the text aligns to the start. When boxed
    // is true, the padding is 10 by 5 dp and the text is centered.
    Box(
        modifier = modifier
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .then(
                if (boxed) {
                    Modifier.arkPanel(
                        shape = cardShape(ArkDimens.notchSm),
                        fill = Color.Transparent,
                        border = c.hair,
                        borderWidth = ArkDimens.hairline,
                    )
                } else {
                    Modifier
                }
            )
            .padding(horizontal = if (boxed) 10.dp else 0.dp, vertical = if (boxed) 5.dp else 4.dp),
        contentAlignment = if (boxed) Alignment.Center else Alignment.CenterStart,
    ) {
        // When disabled, ink3 replaces the caller's color.
        Text(
            text = text,
            color = if (enabled) color else c.ink3,
            maxLines = 1,
            style = TextStyle(
                fontFamily = perchSans,
                fontSize = 11.sp,
                letterSpacing = 0.1.em,
            ),
        )
    }
}
