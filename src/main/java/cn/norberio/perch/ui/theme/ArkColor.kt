package cn.norberio.perch.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** 深色 HUD 调色板 */
val DarkArkColors = ArkColors(
    bg = Color(0xFF0E0F11),
    surface = Color(0xFF16181B),
    surface2 = Color(0xFF1D2024),
    surface3 = Color(0xFF23272C),
    hair = Color(0xFF2E3238),
    hairStrong = Color(0xFF4A5058),
    ink = Color(0xFFE6E8EA),
    ink2 = Color(0xFFA2A8B0),
    ink3 = Color(0xFF6B717A),
    primary = Color(0xFF7FC3EF),
    primaryInk = Color(0xFF06304A),
    primaryDim = Color(0x217FC3EF),
    primaryLine = Color(0x6B7FC3EF),
    run = Color(0xFFFF7B2E),
    runInk = Color(0xFF1A0B03),
    runDim = Color(0x24FF7B2E),
    danger = Color(0xFFC23B33),
    dangerFace = Color(0xFF1D1416),
    scan = Color(0x09E6E8EA),
    scrim = Color(0xB8060709),
)

/** 浅色 HUD 调色板 */
val LightArkColors = ArkColors(
    bg = Color(0xFFE9E8E4),
    surface = Color(0xFFF4F3F0),
    surface2 = Color(0xFFEDEBE7),
    surface3 = Color(0xFFE2E0DB),
    hair = Color(0xFFC6C6C1),
    hairStrong = Color(0xFF8E9095),
    ink = Color(0xFF15171A),
    ink2 = Color(0xFF4C5157),
    ink3 = Color(0xFF7E848C),
    primary = Color(0xFF1F6FA8),
    primaryInk = Color(0xFFF4FAFF),
    primaryDim = Color(0x1A1F6FA8),
    primaryLine = Color(0x731F6FA8),
    run = Color(0xFFD9541A),
    runInk = Color(0xFFFFFFFF),
    runDim = Color(0x1AD9541A),
    danger = Color(0xFFA8231F),
    dangerFace = Color(0xFFF3E6E4),
    scan = Color(0x0B15171A),
    scrim = Color(0xBDE9E8E4),
)

/** 当前 HUD 调色板, 默认深色 */
val LocalArkColors: ProvidableCompositionLocal<ArkColors> =
    staticCompositionLocalOf { DarkArkColors }
