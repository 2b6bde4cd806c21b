/*
 * Bundles mood, status, trust and three tiers of memory text for injection into the dialogue
 * system prompt.
 */
package cn.norberio.perch.data

// 注入到对话系统提示词的记忆上下文
data class MemoryPromptContext(
    val mood: String,
    val status: String,
    val trust: Int,
    val longTerm: List<String>,
    val midTerm: List<String>,
    val shortTerm: List<String>
) {
    /**
     * Trust is never consulted, so a context that carries only a trust value still reports empty.
     */
    fun isEmpty(): Boolean =
        mood.isBlank() && status.isBlank() && longTerm.isEmpty() && midTerm.isEmpty() && shortTerm.isEmpty()
}
