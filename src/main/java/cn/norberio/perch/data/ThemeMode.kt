package cn.norberio.perch.data

/** 用户外观偏好；SYSTEM 跟随系统，其余两项手动覆盖。 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
