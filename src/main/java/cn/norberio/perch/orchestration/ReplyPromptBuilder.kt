/*
 * Turns reply settings into two prompt texts: a full block of format rules (build) and a one-line
 * recap (buildTrailer). Both clamp the inputs the same way: weights to 0..1, count to 1..16 and
 * the length level to the preset indices. This keeps the recap's count and range text matching the
 * block. A zero weight drops that dimension, and a positive weight picks a strictness tier through
 * countRule or lengthRule.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.data.model.ReplySettings
import cn.norberio.perch.data.model.ReplyLengthPresets

/**
 * 把用户的回复格式配置翻译成送往模型的硬性段落要求。
 */
object ReplyPromptBuilder {
    /**
     * 生成格式要求文本。
     *
     * [settings] 为 null 时只给出"按内容决定"的段数要求，不套用数量和长度指标。
     */
    fun build(settings: ReplySettings?): String =
        buildString {
            append("【本轮输出格式 · 硬性要求（违反即视为不合格回复）】\n")
            append("分段规则：\n")
            append("1) 每一段必须单独占一行，段与段之间可以空行分隔，不得把两段粘在同一行；\n")
            append("2) 环境、动作、心理描写必须整段用全角括号（）包裹，并且单独成行，不得与台词写在同一行；\n")
            append("3) 台词单独成行，不得用括号包裹；\n")
            // Null settings keep rules 1 to 3 and add a free paragraph count, with no length line
            // at all.
            if (settings == null) {
                append("4) 按内容需要决定段数，但每段都必须遵守上面的三条规定。")
            } else {
                val countWeight = settings.countWeight.coerceIn(0f, 1f)
                val lengthWeight = settings.lengthWeight.coerceIn(0f, 1f)
                // Clamping example: a stored count of 20 becomes 16 and 0 becomes 1. A weight of
                // 1.3 becomes 1, which lands in the strictest tier.
                val count = settings.count.coerceIn(1, 16)
                if (countWeight > 0f) {
                    append("4) ${countRule(count, countWeight)}\n")
                } else {
                    append("4) 段落数量不限，但每段都必须遵守上面的三条规定。\n")
                }
                if (lengthWeight > 0f) {
                    val preset =
                        ReplyLengthPresets[settings.lengthLevel.coerceIn(0, ReplyLengthPresets.lastIndex)]
                    append("单段长度：${lengthRule(preset.rangeText, lengthWeight)}")
                } else {
                    append("单段长度：按内容需要决定，不要为凑字数而注水。")
                }
            }
        }

    /**
     * 生成一行简短的格式复核。
     *
     * 只写权重大于 0 的维度（段数、单段长度）；两条分段规则无条件写入。
     */
    fun buildTrailer(settings: ReplySettings?): String {
        val parts = mutableListOf<String>()
        if (settings != null) {
            val countWeight = settings.countWeight.coerceIn(0f, 1f)
            val lengthWeight = settings.lengthWeight.coerceIn(0f, 1f)
            if (countWeight > 0f) {
                // Uses the same clamp as build, so the recap states the same count as the full
                // block.
                parts += "共 ${settings.count.coerceIn(1, 16)} 段"
            }
            if (lengthWeight > 0f) {
                val preset =
                    ReplyLengthPresets[settings.lengthLevel.coerceIn(0, ReplyLengthPresets.lastIndex)]
                parts += "单段 ${preset.rangeText}"
            }
        }
        // 分段规则不受权重影响，总是写进复核行。
        parts += "每段单独一行、空行分隔"
        parts += "（）环境描述独立成行，台词独立成行"
        return "【输出格式复核】${parts.joinToString("；")}。"
    }

    private fun countRule(
        count: Int,
        weight: Float,
    ): String =
        when {
            // Tiers are tested from the top down. A weight of 0.6 gives the ±1 wording and 0.1
            // gives ±3. Callers pass only positive weights, so else covers (0, 0.25).
            weight >= 0.75f -> "本轮必须恰好输出 $count 段，不得增减。"
            weight >= 0.5f -> "本轮必须输出 $count 段，最多允许 ±1 段的偏差。"
            weight >= 0.25f -> "本轮必须输出 $count 段，允许 ±2 段。"
            else -> "本轮必须输出 $count 段，允许 ±3 段。"
        }

    private fun lengthRule(
        rangeText: String,
        weight: Float,
    ): String =
        when {
            // Uses the same tier boundaries as countRule, so equal weights give equally strict
            // wording.
            weight >= 0.75f -> "每段必须严格控制在 $rangeText，不得明显超出。"
            weight >= 0.5f -> "每段必须控制在 $rangeText，最多允许少量偏差。"
            weight >= 0.25f -> "每段应控制在 $rangeText。"
            else -> "每段应尽量接近 $rangeText。"
        }
}
