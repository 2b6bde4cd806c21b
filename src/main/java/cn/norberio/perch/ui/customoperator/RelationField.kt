package cn.norberio.perch.ui.customoperator

/** 关系字段枚举 */
enum class RelationField { TARGET, TYPE, DESCRIPTION }
