/*
 * Returns a plain rectangle unless corners are selected. Otherwise it traces a closed polygon
 * clockwise from the top-left and replaces each selected corner with a diagonal that runs n along
 * both adjoining sides.
 */
package cn.norberio.perch.ui.theme

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/**
 * A square-cornered shape whose selected corners are cut as hard 45-degree diagonals. The cut is
 * capped at the shorter side divided by 2.5.
 */
class ArkNotchShape(
    val notch: Dp = ArkDimens.notchMd,
    val corners: Set<ArkCorner> = setOf(ArkCorner.TopRight),
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Empty or negative sizes get a rectangle, so the cap below never works from a
        // non-positive side.
        if (size.width <= 0f || size.height <= 0f) return Outline.Rectangle(size.toRect())

        // The 2.5 divisor keeps two cuts on one side at most 80% of that side, so they never
        // overlap. For example, a 24px notch on a 40x100px box is capped at 16px.
        val n = with(density) { notch.toPx() }.coerceAtMost(min(size.width, size.height) / 2.5f)
        val topLeft = ArkCorner.TopLeft in corners
        val topRight = ArkCorner.TopRight in corners
        val bottomRight = ArkCorner.BottomRight in corners
        val bottomLeft = ArkCorner.BottomLeft in corners

        if (!topLeft && !topRight && !bottomRight && !bottomLeft) {
            return Outline.Rectangle(size.toRect())
        }

        val path = Path().apply {
            // Each side starts and ends n in from a cut corner, and the conditional lineTo calls
            // draw the diagonals between sides.
            moveTo(if (topLeft) n else 0f, 0f)
            lineTo(if (topRight) size.width - n else size.width, 0f)
            if (topRight) lineTo(size.width, n)
            lineTo(size.width, if (bottomRight) size.height - n else size.height)
            if (bottomRight) lineTo(size.width - n, size.height)
            lineTo(if (bottomLeft) n else 0f, size.height)
            if (bottomLeft) lineTo(0f, size.height - n)
            lineTo(0f, if (topLeft) n else 0f)
            close()
        }
        return Outline.Generic(path)
    }

    private fun Size.toRect(): Rect = Rect(0f, 0f, width, height)
}
