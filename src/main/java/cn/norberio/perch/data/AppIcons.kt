/*
 * Maps any stored icon choice onto one of two keys; null or unknown values become DEFAULT.
 */
package cn.norberio.perch.data

object AppIcons {
    const val DEFAULT = "default"
    const val LINE = "line"

    fun normalize(raw: String?): String =
        if (raw == LINE) LINE else DEFAULT
}
