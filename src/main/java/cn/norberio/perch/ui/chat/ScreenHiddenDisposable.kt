/*
 * Effect result that runs onScreenHidden when Compose disposes the effect.
 */
package cn.norberio.perch.ui.chat

import androidx.compose.runtime.DisposableEffectResult

private class ScreenHiddenDisposable(
    private val onScreenHidden: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() { onScreenHidden() }
}
