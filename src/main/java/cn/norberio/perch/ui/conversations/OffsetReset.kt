/*
 * Animates a row's horizontal offset back to 0, the closed position, as a suspend block that is
 * given a coroutine scope.
 */
package cn.norberio.perch.ui.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope

private class OffsetReset(
    private val offsetX: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        offsetX.animateTo(0f)
    }
}
