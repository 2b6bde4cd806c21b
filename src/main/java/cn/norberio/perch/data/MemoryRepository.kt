/*
 * Wraps the per-character memory, status, trust-event, config and message DAOs in suspend
 * functions and flows that run on the injected dispatcher. Each DAO property calls db.require()
 * again on every access instead of keeping a DAO. Writes clamp or trim values into fixed ranges
 * before storing, and reads turn entities into domain objects, using defaults when no row exists.
 * The history cutoff in the config row sets a lower time bound on message queries, and
 * deleteAllAndArchive moves that bound forward. promptContext combines status and deduplicated
 * memory texts for prompt building.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MemoryConfigDao
import cn.norberio.perch.data.local.MemoryConfigEntity
import cn.norberio.perch.data.local.MemoryDao
import cn.norberio.perch.data.local.MemoryEntity
import cn.norberio.perch.data.local.MessageDao
import cn.norberio.perch.data.local.MessageEntity
import cn.norberio.perch.data.local.StatusDao
import cn.norberio.perch.data.local.StatusEntity
import cn.norberio.perch.data.local.TrustEventDao
import cn.norberio.perch.data.local.TrustEventEntity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/** 小记仓库 */
class MemoryRepository(
    private val db: DatabaseHub,
    private val io: CoroutineDispatcher,
) {
    /**
     * Computed getters, not stored fields, so the database handle is resolved each time a DAO is
     * used.
     */
    private val memoryDao: MemoryDao
        get() = db.require().memoryDao()
    internal val statusDao: StatusDao
        get() = db.require().statusDao()
    private val configDao: MemoryConfigDao
        get() = db.require().memoryConfigDao()
    internal val trustEventDao: TrustEventDao
        get() = db.require().trustEventDao()
    private val messageDao: MessageDao
        get() = db.require().messageDao()

    fun observeByType(characterId: String, type: String): Flow<List<MemoryItem>> =
        memoryDao.observeByType(characterId, type).map { list -> list.map { it.toDomain() } }.flowOn(io)

    /**
     * A missing status row maps to null rather than to a default status.
     */
    fun observeStatus(characterId: String): Flow<CharacterStatus?> =
        statusDao.observe(characterId).map { entity ->
            entity?.let { CharacterStatus(it.mood, it.status, it.trust) }
        }.flowOn(io)

    /**
     * A missing config row yields MemoryConfig(characterId), so subscribers get a value even
     * before anything is saved.
     */
    fun observeConfig(characterId: String): Flow<MemoryConfig> =
        configDao.observe(characterId).map { it?.toDomain() ?: MemoryConfig(characterId) }.flowOn(io)

    suspend fun config(characterId: String): MemoryConfig = withContext(io) {
        configDao.get(characterId)?.toDomain() ?: MemoryConfig(characterId)
    }

    /**
     * Each count is clamped to MemoryConfig's MIN/MAX constants before the upsert. historyCutoff
     * is written as given, without clamping.
     */
    suspend fun saveConfig(config: MemoryConfig) = withContext(io) {
        configDao.upsert(
            MemoryConfigEntity(
                characterId = config.characterId,
                shortTermTriggerRounds = config.shortTermTriggerRounds.coerceIn(MemoryConfig.MIN_TRIGGER, MemoryConfig.MAX_TRIGGER),
                shortTermMaxCount = config.shortTermMaxCount.coerceIn(MemoryConfig.MIN_SHORT, MemoryConfig.MAX_SHORT),
                midTermMaxCount = config.midTermMaxCount.coerceIn(MemoryConfig.MIN_MID, MemoryConfig.MAX_MID),
                longTermMaxCount = config.longTermMaxCount.coerceIn(MemoryConfig.MIN_LONG, MemoryConfig.MAX_LONG),
                historyCutoff = config.historyCutoff,
            )
        )
    }

    suspend fun status(characterId: String): CharacterStatus? = withContext(io) {
        statusDao.get(characterId)?.let { CharacterStatus(it.mood, it.status, it.trust) }
    }

    /**
     * Reads the existing row first so that a mood or status update keeps the stored trust; with no
     * row, trust starts at 0. Mood is cut to 5 characters and status to 60, and a blank value
     * after trimming falls back to "平静" or "待机".
     */
    suspend fun upsertStatus(characterId: String, mood: String, status: String) = withContext(io) {
        val current = statusDao.get(characterId)
        statusDao.upsert(
            StatusEntity(
                characterId = characterId,
                mood = mood.trim().take(5).ifBlank { "平静" },
                status = status.trim().take(60).ifBlank { "待机" },
                trust = current?.trust ?: 0,
            )
        )
    }

    /**
     * The requested change is first limited to at most +15 or -5 per call, then the resulting
     * trust is clamped to -100..100. Example: trust 95, delta 30 gives allowed 15 and updated 100.
     * appliedDelta is then 15, even though trust rose by only 5.
     */
    suspend fun adjustTrust(characterId: String, delta: Int): TrustAdjustment = withContext(io) {
        val current = statusDao.get(characterId) ?: StatusEntity(characterId, mood = "平静", status = "待机")
        val upper = TRUST_MAX_INCREASE
        val lower = -TRUST_MAX_DECREASE
        val allowed = delta.coerceIn(lower, upper)
        // A clamped delta of zero returns the current trust and a zero delta without writing.
        if (allowed == 0) return@withContext TrustAdjustment(current.trust, 0)
        val updated = (current.trust + allowed).coerceIn(-100, 100)
        statusDao.upsert(current.copy(trust = updated))
        TrustAdjustment(trust = updated, appliedDelta = allowed)
    }

    /**
     * Calls with a zero delta or a blank fact write nothing and report nothing.
     */
    suspend fun recordTrustEvent(characterId: String, delta: Int, fact: String, createdAt: Long = System.currentTimeMillis()) = withContext(io) {
        if (delta != 0 && fact.isNotBlank())
            trustEventDao.insert(TrustEventEntity(characterId = characterId, delta = delta, fact = fact, createdAt = createdAt))
    }

    fun observeTrustEvents(characterId: String): Flow<List<TrustEvent>> =
        trustEventDao.observeByCharacter(characterId).map { list ->
            list.map { TrustEvent(it.id, it.characterId, it.delta, it.fact, it.createdAt) }
        }.flowOn(io)

    suspend fun trustEvents(characterId: String): List<TrustEvent> = withContext(io) {
        trustEventDao.listByCharacter(characterId).map { TrustEvent(it.id, it.characterId, it.delta, it.fact, it.createdAt) }
    }

    suspend fun delete(id: Long) = withContext(io) { memoryDao.deleteById(id) }

    suspend fun listByType(characterId: String, type: String, limit: Int): List<MemoryItem> = withContext(io) {
        memoryDao.listByType(characterId, type, limit).map { it.toDomain() }
    }

    suspend fun countByType(characterId: String, type: String): Int = withContext(io) {
        memoryDao.countByType(characterId, type)
    }

    suspend fun latestTimestamp(characterId: String, type: String): Long = withContext(io) {
        memoryDao.latestTimestamp(characterId, type)
    }

    suspend fun countSince(characterId: String, type: String, since: Long): Int = withContext(io) {
        memoryDao.countSince(characterId, type, since)
    }

    suspend fun all(characterId: String): List<MemoryItem> = withContext(io) {
        memoryDao.listAll(characterId).map { it.toDomain() }
    }

    /**
     * Content is trimmed and weight forced into 1..5. The returned Long is whatever the DAO insert
     * returns.
     */
    suspend fun insert(characterId: String, type: String, content: String, weight: Int, timestamp: Long = System.currentTimeMillis()): Long = withContext(io) {
        memoryDao.insert(MemoryEntity(characterId = characterId, memoryType = type, content = content.trim(), weight = weight.coerceIn(1, 5), timestamp = timestamp))
    }

    suspend fun updateContent(id: Long, content: String) = withContext(io) {
        memoryDao.updateContent(id, content.trim())
    }

    /**
     * keep is raised to at least 1, so a call never asks the DAO to trim down to zero or a
     * negative count.
     */
    suspend fun trim(characterId: String, type: String, keep: Int) = withContext(io) {
        memoryDao.trimTo(characterId, type, keep.coerceAtLeast(1))
    }

    /**
     * Removes memories, status and trust events, but leaves the config row, including
     * historyCutoff, unchanged.
     */
    suspend fun clearAll(characterId: String) = withContext(io) {
        memoryDao.deleteByCharacter(characterId)
        statusDao.delete(characterId)
        trustEventDao.deleteByCharacter(characterId)
    }

    suspend fun historyCutoff(characterId: String): Long = withContext(io) {
        configDao.get(characterId)?.historyCutoff ?: 0L
    }

    /**
     * The config is read before the deletes so the stored limits carry over. A default entity is
     * used when no row exists. The cutoff is set to the current time, so later messagesAfter and
     * userRoundsAfter calls skip every earlier message.
     */
    suspend fun deleteAllAndArchive(characterId: String) = withContext(io) {
        val cfg = configDao.get(characterId) ?: MemoryConfigEntity(characterId = characterId)
        memoryDao.deleteByCharacter(characterId)
        statusDao.delete(characterId)
        trustEventDao.deleteByCharacter(characterId)
        configDao.upsert(cfg.copy(historyCutoff = System.currentTimeMillis()))
    }

    /**
     * The effective lower bound is the later of since and the cutoff. Example: since 1000 and
     * cutoff 5000 query from 5000.
     */
    suspend fun messagesAfter(characterId: String, since: Long): List<MessageEntity> = withContext(io) {
        val cutoff = configDao.get(characterId)?.historyCutoff ?: 0L
        messageDao.forCharacterAfter(characterId, maxOf(since, cutoff))
    }

    suspend fun userRoundsAfter(characterId: String, since: Long): Int = withContext(io) {
        val cutoff = configDao.get(characterId)?.historyCutoff ?: 0L
        messageDao.countUserRoundsAfter(characterId, maxOf(since, cutoff))
    }

    /**
     * longTerm takes up to 50 long-term rows and keeps the 3 with the highest weight. midTerm
     * joins the first 3 mid-term rows in DAO order with the 2 newest by timestamp among up to 50.
     * shortTerm takes up to 5 rows.
     */
    suspend fun promptContext(characterId: String): MemoryPromptContext = withContext(io) {
        val status = statusDao.get(characterId)
        val longTerm = memoryDao.listByType(characterId, "long_term", 50)
            .sortedByDescending { it.weight }
            .take(3)
        val hot = memoryDao.listByType(characterId, "mid_term", 3)
        val recent = memoryDao.listByType(characterId, "mid_term", 50)
            .sortedByDescending { it.timestamp }
            .take(2)
        val shortTerm = memoryDao.listByType(characterId, "short_term", 5)
        // Shared across all three lists so each text appears only once in the prompt
        val seen = LinkedHashSet<String>()
        // seen.add returns false for a text already added, and blank texts are skipped. Because
        // longTerm is converted first, a text stored as both long-term and mid-term shows up only
        // in longTerm.
        fun List<MemoryEntity>.unique(): List<String> = mapNotNull {
            val text = it.content.trim()
            text.takeIf { value -> value.isNotEmpty() && seen.add(value) }
        }
        // With no status row, mood and status become empty strings and trust becomes 0.
        MemoryPromptContext(
            mood = status?.mood.orEmpty(),
            status = status?.status.orEmpty(),
            trust = status?.trust ?: 0,
            longTerm = longTerm.unique(),
            midTerm = (hot + recent).unique(),
            shortTerm = shortTerm.unique(),
        )
    }

    /**
     * Limits used by adjustTrust: a single call can raise trust by up to 15 but lower it by only
     * 5.
     */
    private companion object {
        const val TRUST_MAX_INCREASE = 15
        const val TRUST_MAX_DECREASE = 5
    }
}
