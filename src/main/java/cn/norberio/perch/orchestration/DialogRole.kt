package cn.norberio.perch.orchestration

/** 对话中一条消息的角色。 */
enum class DialogRole { USER, ASSISTANT }
