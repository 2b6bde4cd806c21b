package cn.norberio.perch.ui.theme

/** 缺角四角枚举 */
enum class ArkCorner { TopLeft, TopRight, BottomRight, BottomLeft }
