/*
 * Holds navigation route patterns with {placeholder} arguments, plus builder functions that fill
 * those placeholders with values percent-encoded by Uri.encode. Each builder's output has the same
 * shape as its pattern, so ids that contain slashes or question marks stay inside a single path
 * segment or query value.
 */
package cn.norberio.perch.ui.navigation

import android.net.Uri

object Routes {
    const val LOG = "log"
    const val CONVERSATIONS = "conversations"
    const val OPERATORS = "operators"
    const val SETTINGS = "settings"
    const val PROVIDER_LIST = "providers"
    const val PROVIDER_EDITOR = "provider/{providerId}" // id 或字面 "new"
    const val CUSTOM_OPERATOR = "custom-operator?operatorId={operatorId}"
    const val DOC = "doc/{docId}"
    const val STATS = "stats"
    const val CHAT = "chat/{conversationId}?messageId={messageId}"
    const val PROFILE = "profile/{operatorId}?fromChat={fromChat}"
    const val MEMORY_SETTINGS = "memory/{operatorId}"
    const val MEMORY_LIST = "memory/{operatorId}/{type}"
    const val DELETED_MESSAGES = "deleted/{operatorId}"
    const val TRUST_HISTORY = "trust/{operatorId}"
    const val SEARCH = "search"
    const val SEARCH_OPERATOR = "search/operator/{operatorId}?q={q}"
    const val COMPENDIUM_GLOBAL = "compendium"
    const val BACKUP_EXPORT = "backup/export"

    /**
     * messageId is appended only when it is non-blank, so chat("c1") gives chat/c1 and chat("c1",
     * "m2") gives chat/c1?messageId=m2.
     */
    fun chat(conversationId: String, messageId: String? = null) = buildString {
        append("chat/").append(Uri.encode(conversationId))
        if (!messageId.isNullOrBlank()) append("?messageId=").append(Uri.encode(messageId))
    }
    fun searchOperator(operatorId: String, query: String = "") =
        "search/operator/${Uri.encode(operatorId)}?q=${Uri.encode(query)}"

    fun doc(docId: String) = "doc/${Uri.encode(docId)}"

    /**
     * A null id becomes an empty query value, giving custom-operator?operatorId=.
     */
    fun customOperator(operatorId: String? = null) =
        "custom-operator?operatorId=${Uri.encode(operatorId.orEmpty())}"

    /**
     * fromChat is written as the literal true or false.
     */
    fun profile(operatorId: String, fromChat: Boolean = false) =
        "profile/${Uri.encode(operatorId)}?fromChat=$fromChat"

    fun memorySettings(operatorId: String) = "memory/${Uri.encode(operatorId)}"
    fun memoryList(operatorId: String, type: String) = "memory/${Uri.encode(operatorId)}/${Uri.encode(type)}"
    fun deletedMessages(operatorId: String) = "deleted/${Uri.encode(operatorId)}"
    fun trustHistory(operatorId: String) = "trust/${Uri.encode(operatorId)}"

    /**
     * A null or blank id gives provider/new, the literal that the editor pattern accepts; any
     * other id is encoded, so "a/b" gives provider/a%2Fb.
     */
    fun providerEditor(providerId: String?) =
        "provider/${providerId?.takeIf { it.isNotBlank() }?.let(Uri::encode) ?: "new"}"
}
