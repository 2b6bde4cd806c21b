/*
 * Carries one character's memory settings: how many dialogue rounds trigger short-term memory, the
 * capacity cap for each tier, and a history cutoff that defaults to 0.
 */
package cn.norberio.perch.data

// 记忆管理配置
data class MemoryConfig(
    val characterId: String,

    // 短期记忆触发阈值（对话轮数）
    val shortTermTriggerRounds: Int = 10,

    // 各层记忆容量上限
    val shortTermMaxCount: Int = 100,   // 短期记忆最多保留多少条
    val midTermMaxCount: Int = 50,      // 中期记忆最多保留多少条
    val longTermMaxCount: Int = 20,     // 长期记忆最多保留多少条

    // 历史截断点，默认 0
    val historyCutoff: Long = 0L
) {
    /**
     * Nothing in this class checks these bounds; each default fits its range, e.g. the trigger of
     * 10 lies within 3..50 and the short-term cap of 100 within 20..500.
     */
    companion object {
        // 允许的最小值 / 最大值
        const val MIN_TRIGGER = 3
        const val MAX_TRIGGER = 50

        // 短期记忆容量范围
        const val MIN_SHORT = 20
        const val MAX_SHORT = 500

        // 中期 / 长期记忆容量范围
        const val MIN_MID = 10
        const val MAX_MID = 200
        const val MIN_LONG = 5
        const val MAX_LONG = 100
    }
}
