package cn.norberio.perch.orchestration

/** Summary fold-up result; `failed = true` marks a pass that did not succeed. */
data class MemorySummaryResult(
    val shortAdded: Int = 0,
    val midAdded: Int = 0,
    val longAdded: Int = 0,
    val message: String = "",
    val failed: Boolean = false,
)
