package cn.norberio.perch.ui.theme

import androidx.compose.runtime.Composable

/** Convenience accessor so call sites read as `ArkTheme.colors.x`. */
object ArkTheme {
    val colors: ArkColors
        /**
         * Reads the nearest provided palette, so it only reflects PerchTheme inside its content.
         */
        @Composable get() = LocalArkColors.current
}
