/*
 * Runs operator and chat-message searches for a parsed SearchQuery on the injected dispatcher.
 * Operator search filters every operator row in memory. Message search builds a parameterised SQL
 * query from the query's required, optional and excluded tokens, returning the newest rows first
 * up to RESULT_LIMIT. Global search then folds message hits into one group per operator, or per
 * conversation when it has no operator. Each DAO property read calls db.require() again instead of
 * holding a DAO.
 */
package cn.norberio.perch.data

import androidx.sqlite.db.SimpleSQLiteQuery
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MessageDao
import cn.norberio.perch.data.local.OperatorDao
import cn.norberio.perch.data.local.OperatorSearchRow
import cn.norberio.perch.data.local.SearchMessageRow
import cn.norberio.perch.data.model.ChatGroupHit
import cn.norberio.perch.data.model.GlobalSearchResult
import cn.norberio.perch.data.model.MessageHit
import cn.norberio.perch.data.model.MessageSearchResult
import cn.norberio.perch.data.model.OperatorHit
import cn.norberio.perch.data.search.SearchQuery
import cn.norberio.perch.data.search.SearchQueryParser
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class SearchRepository(
    private val db: DatabaseHub,
    private val io: CoroutineDispatcher,
) {
    private val messageDao: MessageDao get() = db.require().messageDao()
    private val operatorDao: OperatorDao get() = db.require().operatorDao()

    /**
     * An unusable query returns empty results without touching the database. Only the message part
     * can be truncated, since operator search has no limit.
     */
    suspend fun searchGlobal(query: SearchQuery): GlobalSearchResult = withContext(io) {
        if (!query.isUsable) {
            return@withContext GlobalSearchResult(emptyList(), emptyList(), false)
        }
        val operators = searchOperatorsInternal(query)
        val messageResult = searchMessagesInternal(query, operatorId = null)
        // groupMessages relies on hits already being newest first, so the first message in each
        // group is its latest one. Groups are then ordered by that message's createdAt.
        GlobalSearchResult(
            operators = operators,
            chatGroups = groupMessages(messageResult.hits),
            truncated = messageResult.truncated,
        )
    }

    suspend fun searchChatMessages(
        query: SearchQuery,
        operatorId: String,
    ): MessageSearchResult = withContext(io) {
        // Same short-circuit as searchGlobal, so no SQL is built for an unusable query.
        if (!query.isUsable) return@withContext MessageSearchResult(emptyList(), false)
        searchMessagesInternal(query, operatorId)
    }

    suspend fun operatorHeader(operatorId: String): OperatorHit? = withContext(io) {
        // Yields null when no operator row has this id.
        operatorDao.searchRowById(operatorId)?.toHit()
    }

    /**
     * Reads all operator rows on each call, so cost grows with the size of the operator table.
     */
    private suspend fun searchOperatorsInternal(query: SearchQuery): List<OperatorHit> =
        operatorDao.searchRows()
            .asSequence()
            .filter { row ->
                val text = listOf(
                    row.nameCn,
                    row.nameEn,
                    row.operatorClass,
                    row.faction,
                    row.race,
                    row.branch,
                ).joinToString(" ")
                // The six fields are joined with spaces into one string, so
                // SearchQueryParser.matches judges the query against all of them together rather
                // than one field at a time.
                SearchQueryParser.matches(text, query)
            }
            .map { it.toHit() }
            .toList()

    private suspend fun searchMessagesInternal(
        query: SearchQuery,
        operatorId: String?,
    ): MessageSearchResult {
        // The operator filter and the row cap are both applied in SQL, so this list never holds
        // more than RESULT_LIMIT rows.
        val rows = messageDao.searchMessages(buildQuery(query, operatorId, RESULT_LIMIT))
        // A full page means more matches may exist beyond the limit.
        return MessageSearchResult(rows.map { it.toHit() }, rows.size >= RESULT_LIMIT)
    }

    private fun buildQuery(
        query: SearchQuery,
        operatorId: String?,
        limit: Int,
    ): SimpleSQLiteQuery {
        val sql = StringBuilder(
            """
            SELECT m.id AS messageId, m.conversationId AS conversationId, m.role AS role,
                   m.content AS content, m.createdAt AS createdAt,
                   c.operatorId AS operatorId, c.title AS conversationTitle,
                   o.nameCn AS operatorName, o.selectedAvatar AS avatarPath
            FROM message m
            INNER JOIN conversation c ON c.id = m.conversationId
            LEFT JOIN operator o ON o.entityId = c.operatorId
            WHERE m.isDeleted = 0
            """.trimIndent()
        )
        // SimpleSQLiteQuery binds arguments by position, so each value must be added in the same
        // order as its ? placeholder is appended.
        val args = mutableListOf<Any>()
        // A null operatorId adds no filter, so messages from every conversation are searched.
        if (operatorId != null) {
            sql.append(" AND c.operatorId = ?")
            args += operatorId
        }
        // Each required token adds its own AND clause, so a message must contain all of them.
        // Content is lowercased and compared with the pattern from likePattern, with backslash
        // declared as the escape character.
        query.required.forEach { token ->
            sql.append(" AND LOWER(m.content) LIKE ? ESCAPE '\\'")
            args += SearchQueryParser.likePattern(token)
        }
        // Optional tokens share one OR group, so at least one must match. For example, two
        // optional tokens give " AND (LOWER(m.content) LIKE ? ESCAPE '\\' OR LOWER(m.content) LIKE
        // ? ESCAPE '\\')".
        if (query.optional.isNotEmpty()) {
            sql.append(" AND (")
            sql.append(
                query.optional.joinToString(" OR ") {
                    "LOWER(m.content) LIKE ? ESCAPE '\\'"
                }
            )
            sql.append(')')
            query.optional.forEach { args += SearchQueryParser.likePattern(it) }
        }
        // NOT around an OR group drops any message that contains even one excluded token.
        if (query.excluded.isNotEmpty()) {
            sql.append(" AND NOT (")
            sql.append(
                query.excluded.joinToString(" OR ") {
                    "LOWER(m.content) LIKE ? ESCAPE '\\'"
                }
            )
            sql.append(')')
            query.excluded.forEach { args += SearchQueryParser.likePattern(it) }
        }
        // rowid breaks ties between messages with equal createdAt. The limit is bound last because
        // its placeholder comes last.
        sql.append(" ORDER BY m.createdAt DESC, m.rowid DESC LIMIT ?")
        args += limit
        return SimpleSQLiteQuery(sql.toString(), args.toTypedArray())
    }

    // Conversations without an operator are grouped per conversation.
    private fun groupMessages(hits: List<MessageHit>): List<ChatGroupHit> =
        hits.groupBy { it.operatorId ?: "legacy:${it.conversationId}" }
            .map { (key, messages) ->
                val latest = messages.first()
                // The key field holds the grouping key, which is either the real operatorId
                // or "legacy:<conversationId>". operatorId keeps the nullable value for
                // callers that need the actual operator.
                ChatGroupHit(
                    key = key,
                    operatorId = latest.operatorId,
                    name = latest.displayName,
                    avatarPath = latest.avatarPath,
                    latest = latest,
                    count = messages.size,
                )
            }
            .sortedByDescending { it.latest.createdAt }

    private fun OperatorSearchRow.toHit(): OperatorHit {
        // A null avatarPaths is decoded as an empty list. selectedAvatar takes precedence, then
        // the first decoded image, and the avatar is null when neither exists.
        val images = OperatorPackParser.decodeImages(avatarPaths ?: "[]")
        return OperatorHit(
            id = entityId,
            nameCn = nameCn,
            nameEn = nameEn,
            operatorClass = operatorClass,
            faction = faction,
            avatarPath = selectedAvatar ?: images.firstOrNull(),
        )
    }

    private fun SearchMessageRow.toHit(): MessageHit = MessageHit(
        messageId = messageId,
        conversationId = conversationId,
        role = role,
        content = content,
        createdAt = createdAt,
        operatorId = operatorId,
        operatorName = operatorName,
        conversationTitle = conversationTitle,
        avatarPath = avatarPath,
    )

    private companion object {
        // Exactly 2,000 rows also marks a result truncated, even if no further match exists.
        const val RESULT_LIMIT = 2_000
    }
}
