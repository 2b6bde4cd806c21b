package cn.norberio.perch.network

/** 消息的角色与内容长度摘要。 */
data class MessageBrief(val role: String, val contentLength: Int)
