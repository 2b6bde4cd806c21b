/*
 * Animates a row's horizontal offset to a chosen target, such as open or closed. It offers the
 * same step as a suspend block and as a plain suspend function.
 */
package cn.norberio.perch.ui.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope

private class OffsetSettle(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val target: Float
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        offsetX.animateTo(target)
    }
}

/** Animates the row offset to [target], open or closed. */
internal suspend fun animateOffsetTo(offsetX: Animatable<Float, AnimationVector1D>, target: Float) {
    // A later snapTo or animateTo on the same Animatable cancels this animation, so a new drag
    // interrupts a settle.
    offsetX.animateTo(target)
}
