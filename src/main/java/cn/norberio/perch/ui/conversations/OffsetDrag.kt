package cn.norberio.perch.ui.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope

/**
 * Moves the row with the finger instantly, with no animation.
 */
private class OffsetDrag(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val dragAmount: Float,
    private val actionWidthPx: Float
) : suspend (CoroutineScope) -> Unit {
    /**
     * For example, width 200 at offset -150 with a drag of -80 stops at -200.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Follow the drag, kept between fully revealed actions and closed.
        offsetX.snapTo((offsetX.value + dragAmount).coerceIn(-actionWidthPx, 0f))
    }
}

/** Moves the row by one drag step, kept between fully revealed actions and closed. */
internal suspend fun dragOffsetBy(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    actionWidthPx: Float,
) {
    offsetX.snapTo((offsetX.value + dragAmount).coerceIn(-actionWidthPx, 0f))
}
