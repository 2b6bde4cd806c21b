/*
 * Draws three small squares in a row and loops a highlight across them. The highlighted square is
 * lifted 2dp and drawn at full opacity; the other two stay at 0.4 alpha. One infinite transition
 * drives a phase from 0 to 3 over 1200 ms with linear easing and restarts each cycle. Each square
 * compares the whole-number part of the phase with its own index.
 */
package cn.norberio.perch.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkFill
import cn.norberio.perch.ui.theme.arkRectShape

/**
 * 打字指示器：气泡内三个小方块依次上跳，表示回复仍在生成。
 */
@Composable
fun TypingIndicator(modifier: Modifier = Modifier) {
    val colors = ArkTheme.colors
    val transition = rememberInfiniteTransition(label = "typing")
    // Truncating the phase gives 0, 1 or 2 for almost the whole cycle, so each square is lit for
    // about 400 ms. For example, phase 1.7 truncates to 1 and lights the middle square. A value of
    // exactly 3 at the cycle's end matches no index, so all three squares are dim at that moment.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "typing-phase",
    )
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(3) { i ->
            val active = phase.toInt() == i
            Box(
                Modifier
                    .offset(y = if (active) (-2).dp else 0.dp)
                    .size(6.dp)
                    .alpha(if (active) 1f else 0.4f)
                    .arkFill(arkRectShape, colors.ink2),
            )
        }
    }
}
