package cn.norberio.perch.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * ARK HUD 调色板。语义命名 — 不用调色板色名。
 *
 *   - primaryInk/runInk: 按钮上的前景，dark 用深字、light 用浅字
 */
data class ArkColors(
    // 基底 / 表面
    val bg: Color, val surface: Color, val surface2: Color, val surface3: Color,
    val hair: Color, val hairStrong: Color,
    // 文字
    val ink: Color, val ink2: Color, val ink3: Color,
    // 语义色
    val primary: Color, val primaryInk: Color, val primaryDim: Color, val primaryLine: Color,
    val run: Color, val runInk: Color, val runDim: Color,
    val danger: Color, val dangerFace: Color,
    val scan: Color,
    // 蒙版
    val scrim: Color,
)
