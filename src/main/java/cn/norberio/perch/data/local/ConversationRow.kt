package cn.norberio.perch.data.local

/** 会话列表行：[ConversationEntity] + 干员头像/名、卡名与末条消息（JOIN 出）。联查未命中时对应字段为 null。 */
data class ConversationRow(
    val id: String,
    val operatorId: String?,
    val title: String,
    val lastActiveAt: Long,
    /** 自定义干员名（null = 联查未命中 / 无干员） */
    val operatorName: String?,
    /** 自定义干员头像路径（null = 联查未命中 / 无头像） */
    val avatarPath: String?,
    /** 会话绑定的角色卡名（null = 无绑定卡 / 联查未命中） */
    val cardName: String?,
    val lastText: String?,
    val unreadCount: Int,
    val pinnedAt: Long,
    val hidden: Boolean,
)
