package cn.norberio.perch.network

/** 思考设置的 UI 形态。 */
enum class ThinkingUi {
    /**
     * Only this form uses ProviderSpec.levels as its choice values.
     */
    LEVELS,
    BUDGET,
    ANTHROPIC,
}
