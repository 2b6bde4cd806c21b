/*
 * Display entry for the chat list that is changed only through copy. createdAt defaults to
 * construction time, which decides whether the entry passes the history cutoff.
 */
package cn.norberio.perch.ui.chat

data class UiMessage(
    val id: String,
    val role: UiRole,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
    val reasoning: String = "",
    val reasoningExpanded: Boolean = false,
    val isStreaming: Boolean = false,
    /** null=对话；非空=场景模式。 */
    val sceneMode: String? = null,
    /** 尚未发送成功的待发消息。 */
    val isPending: Boolean = false,
)
