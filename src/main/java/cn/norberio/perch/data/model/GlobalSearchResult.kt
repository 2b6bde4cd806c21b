package cn.norberio.perch.data.model

/**
 * 全局搜索结果：聊天记录按组分组。
 * [truncated] 为 true 表示消息命中可能被截断。
 * [operators] 为干员命中列表。
 * [chatGroups] 为聊天记录命中按组分组的列表。
 */
data class GlobalSearchResult(
    val operators: List<OperatorHit>,
    val chatGroups: List<ChatGroupHit>,
    val truncated: Boolean,
)
