/*
 * Compose draw modifiers for a panel look. arkPanel and arkFill turn a Shape into a Path through
 * toPath, fill it, and draw the child content clipped to that path. arkPanel then strokes a border
 * and paints an accent bar clipped to the same outline. The other modifiers draw the content first
 * and then paint repeating dashes, scanlines or diagonal stripes over it, each by stepping a pixel
 * offset across the size.
 */
package cn.norberio.perch.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

val arkRectShape: Shape = RectangleShape

/** Draws the shared panel treatment: filled shape, full outline, optional accent edge. */
fun Modifier.arkPanel(
    shape: Shape,
    fill: Color,
    border: Color = Color.Unspecified,
    borderWidth: Dp = ArkDimens.hairline,
    edge: ArkEdge? = null,
    edgeColor: Color = Color.Unspecified,
    accentWidth: Dp = ArkDimens.accentEdge,
): Modifier = drawWithContent {
    // The path is built once per draw, so the fill, content clip, border and accent all follow the
    // same outline, including notched corners.
    val outline = shape.toPath(size, layoutDirection, this)
    drawPath(outline, fill)
    // The content is drawn after the fill so it sits on top, and it is clipped so children cannot
    // paint past cut corners.
    clipPath(outline) { this@drawWithContent.drawContent() }
    if (border != Color.Unspecified && borderWidth > 0.dp) {
        // The stroke is centred on the outline, so doubling the width leaves borderWidth on the
        // inside. The bevel join keeps the 45-degree corners from growing mitre spikes.
        drawPath(
            path = outline,
            color = border,
            style = Stroke(width = borderWidth.toPx() * 2f, join = StrokeJoin.Bevel),
        )
    }
    if (edge != null && edgeColor != Color.Unspecified && accentWidth > 0.dp) {
        clipPath(outline) {
            val w = accentWidth.toPx()
            // The bar is offset by borderWidth so it starts where the inner half of the border
            // ends, and clipping to the outline trims it at notched corners.
            val inset = borderWidth.toPx()
            when (edge) {
                ArkEdge.Left -> drawRect(edgeColor, Offset(inset, 0f), Size(w, size.height))
                ArkEdge.Top -> drawRect(edgeColor, Offset(0f, inset), Size(size.width, w))
            }
        }
    }
}

/**
 * Generic outlines already carry a path, while rounded and rectangle outlines are copied into a
 * new Path, so callers fill and clip with one type.
 */
private fun Shape.toPath(size: Size, layoutDirection: LayoutDirection, density: Density): Path {
    val outline = createOutline(size, layoutDirection, density)
    return when (outline) {
        is Outline.Generic -> outline.path
        is Outline.Rounded, is Outline.Rectangle -> Path().apply { addOutline(outline) }
    }
}

/**
 * Uses the same fill-then-clipped-content steps as arkPanel, without a border or accent edge.
 */
fun Modifier.arkFill(shape: Shape, color: Color): Modifier = drawWithContent {
    val outline = shape.toPath(size, layoutDirection, this)
    drawPath(outline, color)
    clipPath(outline) { this@drawWithContent.drawContent() }
}

/** Row of dashes spanning the full width and height. */
fun Modifier.arkDashBand(color: Color, dash: Dp = 3.dp, gap: Dp = 6.dp): Modifier = drawWithContent {
    drawContent()
    val dashPx = dash.toPx()
    val step = dashPx + gap.toPx()
    var x = 0f
    while (x < size.width) {
        // min trims the last dash at the right edge. For example, width 20px, dash 3px and gap 6px
        // give dashes at 0, 9 and 18, and the last one is 2px wide.
        drawRect(color, Offset(x, 0f), Size(min(dashPx, size.width - x), size.height))
        x += step
    }
}

/** Horizontal scanlines drawn along the bottom edge. */
fun Modifier.arkScanline(color: Color, height: Dp = 3.dp): Modifier = this.then(Modifier.drawWithContent {
    drawContent()
    val opaque = 1.dp.toPx()
    val step = 2.dp.toPx()
    val band = height.toPx()
    var y = 0f
    // Draws 1dp lines every 2dp inside the bottom band. With the default 3dp band, the lines start
    // 3dp and 1dp above the bottom.
    while (y < band) {
        val top = size.height - band + y
        drawRect(color, Offset(0f, top), Size(size.width, opaque))
        y += step
    }
})

/** Diagonal striped band along the top edge. */
fun Modifier.arkHazard(color: Color, height: Dp = 5.dp, stripe: Dp = 6.dp): Modifier = drawWithContent {
    drawContent()
    val band = height.toPx()
    if (band <= 0f) return@drawWithContent
    val period = stripe.toPx() * 2f
    // Starting one band-width left of zero lets the first slanted stripe reach the left edge. The
    // loop runs one period past the width so the last stripe reaches the right edge.
    var x = -band
    while (x < size.width + period) {
        drawPath(
            Path().apply {
                // Traces a parallelogram whose top edge spans x to x+band and whose bottom edge
                // spans x-band to x, giving a 45-degree slant down to the left.
                moveTo(x, 0f)
                lineTo(x + band, 0f)
                lineTo(x, band)
                lineTo(x - band, band)
                close()
            },
            color,
        )
        x += period
    }
}
