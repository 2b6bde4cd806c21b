/*
 * Holds the chat screen's state as one immutable data class whose defaults describe a screen still
 * loading, with no operator, messages, input or provider. As a data class, a change can be made
 * with copy, and the class adds one derived flag.
 */
package cn.norberio.perch.ui.chat

data class ChatUiState(
    val isLoading: Boolean = true,
    val operatorId: String? = null,
    val operatorName: String = "",
    val operatorAvatar: String? = null,
    val doctorAvatar: String? = null,
    val mood: String = "",
    val statusText: String = "",
    val showReasoning: Boolean = false,
    val historyCutoff: Long = 0L,
    val messages: List<UiMessage> = emptyList(),
    val pendingMessages: List<UiMessage> = emptyList(),
    val extraScene: Boolean = false,
    val composerMode: String = "dialogue",
    val input: String = "",
    val isStreaming: Boolean = false,
    val hasProvider: Boolean = false,
    val timeMode: String = "system",
    val customTime: String = "",
    val timeError: String? = null,
    val interruptedHint: Boolean = false,
    val error: String? = null,
    val scrollTargetMessageId: String? = null,
    val title: String = "",
    val doctorName: String? = null,
    val retryAvailable: Boolean = false,
    val isPlayableOperator: Boolean = true,
    val timeUsedNotice: String? = null,
    val noReplyOn: Boolean = false,
) {
    /**
     * Computed on each read from hasProvider, so it is never stored or set apart from it; with
     * default values it is true, because hasProvider starts false.
     */
    val isMockMode: Boolean get() = !hasProvider
}
