/*
 * Wraps platform ClipData in a Compose ClipEntry and suspends while the Clipboard stores it.
 */
package cn.norberio.perch.ui.chat

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyClipEntry(clipboard: Clipboard, clip: ClipData) {
    clipboard.setClipEntry(ClipEntry(clip))
}
