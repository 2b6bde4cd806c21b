package cn.norberio.perch.ui.theme

/** 描边边枚举 */
enum class ArkEdge { Left, Top }
