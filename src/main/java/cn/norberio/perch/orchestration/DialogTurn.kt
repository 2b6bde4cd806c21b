package cn.norberio.perch.orchestration

/** 对话中的一条消息（纯文本形式，供提示词组装）。 */
data class DialogTurn(
    val role: DialogRole,
    val text: String,
)
