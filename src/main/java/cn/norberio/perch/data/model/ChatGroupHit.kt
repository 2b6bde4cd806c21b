package cn.norberio.perch.data.model

/** 搜索命中的"聊天记录"条目（按组分组）。 */
data class ChatGroupHit(
    val key: String, // 组键
    val operatorId: String?,
    val name: String, // 组名
    val avatarPath: String?,
    val latest: MessageHit, // 最新命中
    val count: Int // 该组全部命中数
)
