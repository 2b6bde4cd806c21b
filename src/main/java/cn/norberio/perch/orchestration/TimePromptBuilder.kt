/*
 * Produces the time-baseline prompt block. Any mode other than "custom" states the supplied now as
 * real time, formatted to the minute and followed by a Chinese weekday. The "custom" mode states
 * the user's trimmed story time, or tells the model to infer the time from context when that is
 * blank. Because now is passed in, the same inputs always give the same text.
 */
package cn.norberio.perch.orchestration

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 角色对话使用的时间基准。在模型调用前解析为一条明确文本，
 * 模型从头到尾只读一个时间。
 */
object TimePromptBuilder {
    private val FALLBACK_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val WEEKDAY_CN = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    fun build(
        mode: String,
        customTime: String,
        now: LocalDateTime,
    ): String {
        val custom = customTime.trim()
        // 除 custom 外的所有模式都以系统时间为准。
        if (mode != "custom") {
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes this
            // Monday-first list.
            val weekday = WEEKDAY_CN[now.dayOfWeek.value - 1]
            return buildString {
                append("【时间基准 · 系统时间（本轮唯一时间基准）】\n")
                append("当前真实时间：${now.format(FALLBACK_FORMATTER)}（$weekday）")
                append("\n本轮所有关于日期、时刻、季节的表述都以这条真实时间为准，不得使用其它来源的时间。")
                append("\n若剧情内尚未推进到现实日期，也不要凭空改写年份或年代。")
            }
        }
        // Whitespace-only customTime counts as unset once trimmed.
        return if (custom.isNotEmpty()) {
            buildString {
                append("【时间基准 · 剧情时间（自设，本轮唯一时间基准）】\n")
                append("剧情内当前时间：$custom")
                append("\n这是剧情内部的时间设定。请依据对话与剧情发展判断昼夜与时间推进。")
                append("\n禁止引入现实世界的真实日期、真实年份、星期或系统时间。")
            }
        } else {
            buildString {
                append("【时间基准 · 剧情时间（自设，本轮唯一时间基准）】\n")
                append("尚未设定具体时间。请从上下文与剧情发展推断当前时刻并保持前后一致。")
                append("\n禁止引入现实世界的真实日期、真实年份、星期或系统时间。")
            }
        }
    }
}
