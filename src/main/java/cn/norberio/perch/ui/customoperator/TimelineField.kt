package cn.norberio.perch.ui.customoperator

/** 时间线事件字段枚举 */
enum class TimelineField { TIME, EVENT }
