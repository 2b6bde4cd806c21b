package cn.norberio.perch.network

/** 携带 [ChatError] 的异常。 */
class ChatException(val error: ChatError) : Exception(error.userMessage)
