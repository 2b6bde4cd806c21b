/*
 * Drives a swipe-to-reveal row: horizontal drags move a shared offset, and on release the offset
 * snaps open to the action width or closed, with onOpenChange reporting which. Each change runs in
 * a coroutine launched on the given scope.
 */
package cn.norberio.perch.ui.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeDragGestureHandler(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val threshold: Float,
    private val actionWidthPx: Float,
    private val onOpenChange: (Boolean) -> Unit,
    private val coroutineScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With threshold 40 and actionWidthPx 120, releasing at -50 targets -120 and reports open;
        // releasing at -30 targets 0 and reports closed. onOpenChange is called before the
        // animation starts.
        detectHorizontalDragGestures(
            onDragEnd = {
                // Snap open when dragged past the threshold, otherwise snap closed.
                val targetOffset = if (offsetX.value < -threshold) -actionWidthPx else 0f
                onOpenChange(targetOffset != 0f)
                coroutineScope.launch { animateOffsetTo(offsetX, targetOffset) }
            },
            onDragCancel = {
                onOpenChange(false)
                coroutineScope.launch { settleOffsetToZero(offsetX) }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                coroutineScope.launch { dragOffsetBy(offsetX, dragAmount, actionWidthPx) }
            },
        )
    }
}
