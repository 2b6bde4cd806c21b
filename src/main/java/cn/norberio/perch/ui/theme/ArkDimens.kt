package cn.norberio.perch.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Dimensions shared across HUD components; NotchSm/Md/Lg are the three corner-cut depths.
 */
object ArkDimens {
    // HUD 三级切角深度
    val NotchSm = 6.dp
    val NotchMd = 10.dp
    val NotchLg = 16.dp

    // 线宽 — Hairline 分隔线，AccentEdge 色边
    val Hairline = 1.dp
    val AccentEdge = 2.dp

    // 顶栏 / 底栏高度
    val BarTop = 64.dp
    val BarBottom = 64.dp

    // 行高下限
    val RowMin = 64.dp

    // 栅格单位
    val Grid = 4.dp
}
