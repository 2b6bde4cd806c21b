package cn.norberio.perch.ui.settings

import androidx.compose.runtime.Composable

// Shared composable lambdas used by the settings screen; both render the arrow glyph.
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Held as a single instance so every use passes the same lambda object instead of allocating a
     * new one.
     */
    internal val providersArrow: @Composable () -> Unit = {
        ArrowGlyph()
    }

    internal val entryArrow: @Composable () -> Unit = {
        ArrowGlyph()
    }
}
