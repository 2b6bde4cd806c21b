/*
 * Builds the Perch Material 3 theme from the ArkColors design palettes and applies it to a
 * composable subtree. Two ColorSchemes are derived once from the light and dark palettes.
 * PerchTheme resolves the ThemeMode to a dark flag, then uses that flag to pick the matching
 * ArkColors for LocalArkColors and the matching scheme for MaterialTheme with perchTypography. The
 * same flag sets system-bar icon contrast through the window insets controller.
 */
package cn.norberio.perch.ui.theme

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import cn.norberio.perch.data.ThemeMode

/**
 * Both schemes are computed once when the file is initialized, not on each recomposition. The
 * light palette always pairs with the light base scheme and the dark palette with the dark one.
 */
private val PerchLightColors = toColorScheme(LightArkColors, dark = false)
private val PerchDarkColors = toColorScheme(DarkArkColors, dark = true)

/** Map the design-token palette onto Material 3 so stock components pick up the Perch color.
 *  `scrim` is pure black in both schemes. */
private fun toColorScheme(c: ArkColors, dark: Boolean): ColorScheme =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = c.primary,
        onPrimary = c.primaryInk,
        primaryContainer = c.primaryDim,
        onPrimaryContainer = c.ink,
        inversePrimary = c.primary,
        secondary = c.ink2,
        onSecondary = c.bg,
        secondaryContainer = c.surface2,
        onSecondaryContainer = c.ink,
        tertiary = c.primary,
        onTertiary = c.primaryInk,
        tertiaryContainer = c.surface3,
        onTertiaryContainer = c.ink,
        background = c.bg,
        onBackground = c.ink,
        surface = c.surface,
        onSurface = c.ink,
        surfaceVariant = c.surface2,
        onSurfaceVariant = c.ink2,
        surfaceTint = c.primary,
        inverseSurface = c.ink,
        inverseOnSurface = c.bg,
        error = c.danger,
        onError = c.primaryInk,
        errorContainer = c.dangerFace,
        onErrorContainer = c.danger,
        outline = c.hair,
        outlineVariant = c.hair,
        scrim = Color(0xFF000000),
        surfaceBright = c.surface,
        surfaceDim = c.bg,
        surfaceContainerLowest = c.bg,
        surfaceContainerLow = c.surface,
        surfaceContainerHigh = c.surface2,
        surfaceContainer = c.surface,
        surfaceContainerHighest = c.surface3,
    )

@Composable
fun PerchTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    // For SYSTEM the device setting is read during composition. If the device is in dark mode,
    // dark is true and the dark palette and scheme are chosen.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    ApplyStatusBarIcons(dark)
    val arkColors = if (dark) DarkArkColors else LightArkColors
    // ArkTheme.colors and MaterialTheme.colorScheme both come from the same palette, so custom and
    // stock components match.
    CompositionLocalProvider(LocalArkColors provides arkColors) {
        MaterialTheme(
            colorScheme = if (dark) PerchDarkColors else PerchLightColors,
            // Keep M3 type roles on the Perch typography.
            typography = perchTypography,
            content = content,
        )
    }
}

/** Keep system-bar icons legible on Perch surfaces: dark glyphs in light mode, light glyphs in dark mode. */
@Composable
private fun ApplyStatusBarIcons(dark: Boolean) {
    val view = LocalView.current
    // In edit mode, such as a preview, the window is left untouched.
    if (view.isInEditMode) return
    val activity = LocalActivity.current
    val apply = remember(activity, view, dark) {
        {
            // LocalActivity can be null when the view is not hosted by an activity; then nothing
            // is applied.
            if (activity != null) {
                val controller = WindowCompat.getInsetsController(activity.window, view)
                // A true value asks for dark icons. Light mode (dark = false) therefore gets dark
                // glyphs.
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
        }
    }
    // Applied after every successful composition; the lambda is rebuilt only when activity, view or mode change.
    SideEffect(apply)
}
