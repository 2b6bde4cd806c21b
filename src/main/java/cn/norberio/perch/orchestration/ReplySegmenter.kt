/*
 * Splits a model reply into segments, one per non-blank line. A line that starts with a bracketed
 * description and then carries dialogue is cut into two segments, and the text itself is left
 * unchanged.
 */
package cn.norberio.perch.orchestration

/**
 * 把模型以换行切开的一轮回复切成独立的回复段。
 *
 * 这里只做机械的切分，不做语义判断。
 *
 * 唯一例外：一行里环境描写和台词黏在了一起。
 * 这种行拆成"括号描写 + 台词"两段——不改写一个字，只拆开。
 */
object ReplySegmenter {
    // 一个括号块后紧跟非括号内容：环境/动作/心理描写和台词共处一行。
    private val INLINE_DESCRIPTION = Regex("^[（(][^）)]*[）)]\\s*\\S.*$")
    /**
     * Group 1 captures the bracket block and group 2 the remainder. Full-width and ASCII brackets
     * are both accepted, even mixed, so "（笑）你好" yields "（笑）" and "你好".
     */
    private val LEADING_DESCRIPTION = Regex("^([（(][^）)]*[）)])\\s*(.*)$")

    /** 空行一律丢弃，不产出回复段。 */
    fun split(text: String): List<String> {
        val segments = mutableListOf<String>()
        // Runs of newlines count as one break, and whitespace-only lines are dropped after
        // trimming.
        for (raw in text.split(Regex("\\n+"))) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) continue
            if (INLINE_DESCRIPTION.matches(trimmed)) {
                val match = LEADING_DESCRIPTION.find(trimmed)
                val description = match?.groupValues?.get(1)?.trim().orEmpty()
                val dialogue = match?.groupValues?.get(2)?.trim().orEmpty()
                if (description.isNotEmpty()) segments += description
                if (dialogue.isNotEmpty()) segments += dialogue
            } else {
                segments += trimmed
            }
        }
        return segments
    }
}
