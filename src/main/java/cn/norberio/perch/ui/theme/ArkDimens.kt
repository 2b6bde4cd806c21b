package cn.norberio.perch.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Dimensions shared across HUD components; notchSm/Md/Lg are the three corner-cut depths.
 */
object ArkDimens {
    // HUD 三级切角深度
    val notchSm = 6.dp
    val notchMd = 10.dp
    val notchLg = 16.dp

    // 线宽 — hairline 分隔线，accentEdge 色边
    val hairline = 1.dp
    val accentEdge = 2.dp

    // 顶栏 / 底栏高度
    val barTop = 64.dp
    val barBottom = 64.dp

    // 行高下限
    val rowMin = 64.dp

    // 栅格单位
    val grid = 4.dp
}
