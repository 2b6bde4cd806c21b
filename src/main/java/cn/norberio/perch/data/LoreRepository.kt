/*
 * Converts between stored lore rows and domain LoreEntry values and runs all database work on the
 * io dispatcher. The observe flows map each emitted row list to domain entries, while upsert and
 * delete switch to io for their writes. Keywords are kept as one joined string and split back when
 * read. Upsert keeps an existing row's creation time.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.LoreEntryDao
import cn.norberio.perch.data.local.LoreEntryEntity

import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * 灵感便签（世界书 / 触发式设定）仓库。
 */
class LoreRepository(
    private val db: DatabaseHub,
    private val io: CoroutineDispatcher,
) {
    /**
     * A getter rather than a stored field, so every access calls db.require() again instead of
     * caching one DAO.
     */
    private val loreEntryDao get() = db.require().loreEntryDao()

    /**
     * 全集，不过滤。见 [LoreEntryDao.observeAll] 的文档。
     */
    fun observeEntries(): Flow<List<LoreEntry>> = loreEntryDao.observeAll()
        .map { rows -> rows.map { it.toDomain() } }
        .flowOn(io)

    /**
     * 按当前作用域过滤——见 [LoreEntryDao.observeForScope] 的文档。
     */
    fun observeForScope(operatorId: String?): Flow<List<LoreEntry>> = loreEntryDao
        .observeForScope(operatorId)
        .map { rows -> rows.map { it.toDomain() } }
        .flowOn(io)

    /** 空 id 视为新建，保存后返回带入库 id 的条目 */
    suspend fun upsert(entry: LoreEntry, operatorId: String?): LoreEntry = withContext(io) {
        // A blank id gets a fresh random UUID; a non-blank id is used as is, so saving it updates
        // that row.
        val id = entry.id.ifBlank { UUID.randomUUID().toString() }
        val existing = loreEntryDao.byId(id)
        // Reusing the stored createdAt means an edit never changes the creation time; only an id
        // with no row takes the current clock.
        val createdAt = existing?.createdAt ?: System.currentTimeMillis()
        // The operatorId argument replaces whatever operatorId the entry carried.
        val stored = entry.copy(id = id, operatorId = operatorId).toEntity(createdAt)
        loreEntryDao.upsert(stored)
        // The result goes through the keyword split again, so ["cat ", "", "a,b"] comes back as
        // ["cat", "a", "b"].
        stored.toDomain()
    }

    suspend fun delete(id: String) = withContext(io) {
        loreEntryDao.delete(id)
        // Returning Unit makes delete return Unit whatever the DAO call returns.
        Unit
    }
}

/** 关键词分隔符：逗号、顿号、分号或换行，读取时统一拆分规整 */
private val KEYWORD_SEPARATORS = arrayOf(",", "，", "、", ";", "；", "\n", "\r")
/**
 * Writes join with only this full-width comma, but reads split on every separator above.
 */
private const val KEYWORD_SEPARATOR = "，"

private fun LoreEntryEntity.toDomain(): LoreEntry = LoreEntry(
    id = id,
    title = title,
    keywords = keywords.split(*KEYWORD_SEPARATORS).map { it.trim() }.filter { it.isNotEmpty() },
    content = content,
    position = position,
    priority = priority,
    enabled = enabled,
    preventRecursion = preventRecursion,
    isIpConstraint = isIpConstraint,
    operatorId = operatorId,
)

private fun LoreEntry.toEntity(createdAt: Long): LoreEntryEntity = LoreEntryEntity(
    id = id,
    title = title,
    keywords = keywords.joinToString(KEYWORD_SEPARATOR),
    content = content,
    position = position,
    priority = priority,
    enabled = enabled,
    preventRecursion = preventRecursion,
    isIpConstraint = isIpConstraint,
    createdAt = createdAt,
    operatorId = operatorId,
)
