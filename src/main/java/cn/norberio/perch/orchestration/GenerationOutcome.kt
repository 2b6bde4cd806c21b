package cn.norberio.perch.orchestration

/** 一轮生成的结果：[failed] 表示是否失败，[message] 为提示文本。 */
data class GenerationOutcome(val failed: Boolean, val message: String)
