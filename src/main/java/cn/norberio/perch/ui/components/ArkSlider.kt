/*
 * Draws a horizontal slider on a Canvas and turns touch drags into values inside valueRange. For
 * drawing, the value becomes a 0..1 fraction of the range. Touch input maps the pointer's x
 * position back through the same span. Both directions treat the canvas width minus the thumb
 * width as the usable length, which keeps the thumb inside the bounds. onSizeChanged stores the
 * measured width in state, and the gesture handler reads it.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

import cn.norberio.perch.ui.theme.ArkTheme

import kotlin.ranges.ClosedFloatingPointRange

/** 滑条：自定义细轨 + ▼基准填充 + ▲画布实线游标。 */
@Composable
fun ArkSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    enabled: Boolean = true,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    val c = ArkTheme.colors
    // A zero-width range falls back to a span of 1, so neither the fraction nor emitAt divides by
    // zero.
    val span = (valueRange.endInclusive - valueRange.start).takeIf { it != 0f } ?: 1f
    val fraction = ((value - valueRange.start) / span).coerceIn(0f, 1f)
    val widthPx = remember { mutableIntStateOf(0) }
    // The long-running gesture coroutine reads these states, so it always calls the latest
    // callbacks without restarting when the lambdas change.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val currentOnValueChangeFinished = rememberUpdatedState(onValueChangeFinished)

    val trackColor = if (enabled) c.surface3 else c.surface2
    val activeColor = if (enabled) c.primaryLine else c.ink3.copy(alpha = 0.4f)
    val thumbColor = if (enabled) c.primary else c.ink3

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp)
            .onSizeChanged { widthPx.intValue = it.width }
            .pointerInput(enabled, valueRange, widthPx.intValue) {
                if (!enabled) return@pointerInput
                val thumbWidthPx = 10.dp.toPx()
                // 将指针横坐标映射为取值区间内的值
                fun emitAt(x: Float) {
                    // For example, a 210 px width and a 10 px thumb give 200 usable px, and x =
                    // 105 maps to f = (105 - 5) / 200 = 0.5. Before the width is measured, the
                    // floor of 1 keeps the divisor positive.
                    val usable = (widthPx.intValue - thumbWidthPx).coerceAtLeast(1f)
                    val f = ((x - thumbWidthPx / 2f) / usable).coerceIn(0f, 1f)
                    currentOnValueChange.value(valueRange.start + f * span)
                }
                awaitEachGesture {
                    val down = awaitFirstDown()
                    emitAt(down.position.x)
                    do {
                        val ev = awaitPointerEvent()
                        // An event with no changes ends the loop early, and the finished callback
                        // still runs.
                        val pos = ev.changes.firstOrNull()?.position ?: break
                        emitAt(pos.x)
                    } while (ev.changes.any { it.pressed })
                    currentOnValueChangeFinished.value?.invoke()
                }
            },
    ) {
        val trackH = 4.dp.toPx()
        val thumbW = 10.dp.toPx()
        val thumbH = 20.dp.toPx()
        val cy = size.height / 2f

        // 非填充轨道
        drawRect(
            color = trackColor,
            topLeft = Offset(0f, cy - trackH / 2f),
            size = Size(size.width, trackH),
        )
        // ▼基准填充
        val thumbCenter = fraction * (size.width - thumbW) + thumbW / 2f
        drawRect(
            color = activeColor,
            topLeft = Offset(0f, cy - trackH / 2f),
            size = Size(thumbCenter, trackH),
        )
        // ▲画布实线游标
        drawRect(
            color = thumbColor,
            topLeft = Offset(thumbCenter - thumbW / 2f, cy - thumbH / 2f),
            size = Size(thumbW, thumbH),
        )
    }
}
