/*
 * Restores conversations and their messages from a JSON array into the Room database, recording
 * each imported conversation id in the caller's list. Each conversation is upserted, its stored
 * messages are cleared, and the imported messages are then upserted.
 */
package cn.norberio.perch.data

import androidx.room.withTransaction
import cn.norberio.perch.data.local.ConversationEntity
import cn.norberio.perch.data.local.MessageEntity
import cn.norberio.perch.data.local.PerchDatabase
import org.json.JSONArray

internal suspend fun BackupService.importChatData(
    conversations: JSONArray,
    ids: MutableList<String>,
    db: PerchDatabase
) {
    // Everything runs in one transaction, so a failure part-way rolls back every conversation in
    // this call.
    db.withTransaction {
        for (i in 0 until conversations.length()) {
            val conversation = conversations.optJSONObject(i) ?: continue
            val conversationId = conversation.optString("id").trim()
            // Blank or missing ids are skipped and never added to ids.
            if (conversationId.isEmpty()) continue
            // The id is recorded before any write, and an id repeated in the JSON is added again.
            ids += conversationId

            db.conversationDao().upsert(
                ConversationEntity(
                    id = conversationId,
                    title = conversation.optString("title"),
                    characterCardId = conversation.optStringOrNull("characterCardId"),
                    createdAt = conversation.optLong("createdAt"),
                    lastActiveAt = conversation.optLong("lastActiveAt"),
                    operatorId = conversation.optStringOrNull("operatorId"),
                    unreadCount = conversation.optInt("unreadCount", 0),
                    pinnedAt = conversation.optLong("pinnedAt", 0),
                    hidden = conversation.optBoolean("hidden", false)
                )
            )
            // Existing messages are replaced by the imported ones
            db.messageDao().clearConversation(conversationId)

            // A conversation without a messages array still had its old messages cleared above, so
            // it ends up with none.
            val messages = conversation.optJSONArray("messages") ?: continue
            for (j in 0 until messages.length()) {
                // Non-object items are skipped; absent numeric fields fall back to 0 through
                // optLong, while token counts stay null.
                val message = messages.optJSONObject(j) ?: continue
                db.messageDao().upsert(
                    MessageEntity(
                        id = message.optString("id"),
                        conversationId = conversationId,
                        role = message.optString("role"),
                        content = message.optString("content"),
                        createdAt = message.optLong("createdAt"),
                        status = message.optString("status"),
                        promptTokens = message.optIntOrNull("promptTokens"),
                        completionTokens = message.optIntOrNull("completionTokens"),
                        totalTokens = message.optIntOrNull("totalTokens"),
                        sceneMode = message.optStringOrNull("sceneMode"),
                        isDeleted = message.optBoolean("isDeleted", false)
                    )
                )
            }
        }
    }
}
