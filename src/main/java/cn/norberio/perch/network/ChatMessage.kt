package cn.norberio.perch.network

/**
 * 一条聊天消息：角色与内容。
 */
data class ChatMessage(val role: String, val content: String)
