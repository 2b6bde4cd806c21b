/*
 * Formats a message timestamp in the system default zone, choosing a shorter pattern when its
 * calendar date matches now's day or year.
 */
package cn.norberio.perch.ui.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val timeOnly = DateTimeFormatter.ofPattern("HH:mm")
private val monthDay = DateTimeFormatter.ofPattern("MM-dd HH:mm")
private val fullDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * 按"今天 > 今年 > 跨年"三档格式化消息时间戳。
 */
fun formatMessageTime(at: Long, now: Long = System.currentTimeMillis()): String {
    // Zero or negative timestamps are treated as unset and yield an empty string.
    if (at <= 0L) return ""
    val zone = ZoneId.systemDefault()
    val dt = Instant.ofEpochMilli(at).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val date = dt.toLocalDate()
    return when {
        date == today -> timeOnly.format(dt)
        date.year == today.year -> monthDay.format(dt)
        else -> fullDate.format(dt)
    }
}
