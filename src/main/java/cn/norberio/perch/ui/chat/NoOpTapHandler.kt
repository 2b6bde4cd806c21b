/*
 * Pointer handler that recognises taps but does nothing with them.
 */
package cn.norberio.perch.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object NoOpTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures consumes the pointer changes of a recognised tap, so even an empty
        // onTap swallows the tap.
        detectTapGestures(onTap = {})
    }
}
