/*
 * Animates a row's horizontal swipe offset back to zero, suspending until done.
 */
package cn.norberio.perch.ui.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleOffsetToZero(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f)
}
