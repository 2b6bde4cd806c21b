/*
 * Manages user-made operator definitions and their portrait images, keeping database rows, stored
 * image files and the active sync in step. Most suspend methods switch to the injected io
 * dispatcher, read the current row by id, write a modified copy through upsert, and then call
 * sync.syncActive() so the active data sees the change. Files are written before rows point at
 * them, and rows are cleared before files are removed. The avatar of a definition is a storage
 * path that can be shared with a portrait, so adding, deleting and importing portraits also adjust
 * avatarPath.
 */
package cn.norberio.perch.data

import android.net.Uri

import cn.norberio.perch.data.local.CustomOperatorEntity
import cn.norberio.perch.data.local.CustomOperatorPortraitEntity
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.data.local.StatusEntity

import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

/**
 * Holds no state of its own; every read goes to the DAOs, so two callers editing the same id can
 * overwrite each other's copy.
 */
class CustomOperatorRepository(
    internal val hub: DatabaseHub,
    internal val shared: SharedDatabase,
    internal val files: CustomOperatorFiles,
    internal val sync: CustomOperatorSync,
    private val io: CoroutineDispatcher,
) {
    /**
     * Resolved on each access, so methods read it once into a local defDao to reuse one DAO
     * instance.
     */
    internal val definitionDao get() = shared.customOperatorDao()

    /**
     * Only the DAO's upstream runs on io; collectors stay on their own context.
     */
    fun observeDefinitions(): Flow<List<CustomOperatorEntity>> =
        definitionDao.observeAll().flowOn(io)

    suspend fun allDefinitions(): List<CustomOperatorEntity> = withContext(io) {
        definitionDao.allOnce()
    }

    suspend fun definition(id: String): CustomOperatorEntity? = withContext(io) {
        definitionDao.byId(id)
    }

    /**
     * Validation is done by checkIdBody; excludeSelfId lets an edit of an existing definition keep
     * its own id.
     */
    suspend fun checkId(
        entityId: String,
        excludeSelfId: String? = null,
    ): CustomOperatorResult = withContext(io) {
        checkIdBody(
            entityId = entityId,
            excludeSelfId = excludeSelfId,
        )
    }

    suspend fun create(
        input: CustomOperatorPackBuilder.Input,
        avatarUri: Uri?,
        initialMood: String,
        initialStatus: String,
        replyCount: Int,
        replyCountWeight: Float,
        replyLengthLevel: Int,
        replyLengthWeight: Float,
    ): CustomOperatorResult = withContext(io) {
        createBody(
            input = input,
            avatarUri = avatarUri,
            replyCount = replyCount,
            replyCountWeight = replyCountWeight,
            replyLengthLevel = replyLengthLevel,
            replyLengthWeight = replyLengthWeight,
            initialMood = initialMood,
            initialStatus = initialStatus,
        )
    }

    /**
     * Returns false without writing when the id is unknown, formatting fails, or the formatted
     * text cannot be parsed.
     */
    suspend fun updateDefinition(entityId: String, packJson: String): Boolean = withContext(io) {
        val defDao = definitionDao
        val cur = defDao.byId(entityId) ?: return@withContext false
        // The formatted text, not the caller's raw text, is what gets parsed and stored.
        val formatted = when (val r = OperatorPackParser.format(packJson)) {
            is OperatorPackParser.FormatResult.Ok -> r.text
            is OperatorPackParser.FormatResult.Error -> return@withContext false
        }
        // nameCn is refreshed from the pack so the column never drifts from the stored JSON.
        val meta = OperatorPackParser.parse(formatted) ?: return@withContext false
        // A failing upsert is turned into false instead of an exception, and the sync runs only
        // after a successful write.
        runCatching {
            defDao.upsert(
                cur.copy(
                    packJson = formatted,
                    nameCn = meta.nameCn,
                    updatedAt = System.currentTimeMillis(),
                )
            )
        }.onSuccess { sync.syncActive() }.isSuccess
    }

    /**
     * The file is saved first; if saving fails the row keeps its old avatarPath.
     */
    suspend fun replaceAvatar(entityId: String, uri: Uri): Boolean = withContext(io) {
        val defDao = definitionDao
        val row = defDao.byId(entityId) ?: return@withContext false
        if (!files.saveFromUri(entityId, uri)) return@withContext false
        defDao.upsert(
            row.copy(
                avatarPath = files.storagePath(entityId),
                updatedAt = System.currentTimeMillis(),
            )
        )
        sync.syncActive()
        true
    }

    /**
     * Silently does nothing for an unknown id.
     */
    suspend fun updateReplySettings(
        entityId: String,
        count: Int,
        countWeight: Float,
        lengthLevel: Int,
        lengthWeight: Float,
    ) {
        withContext(io) {
            val defDao = definitionDao
            val row = defDao.byId(entityId) ?: return@withContext
            // Out-of-range values are clamped, not rejected: count 20 becomes 16, lengthLevel -1
            // becomes 0, and a weight of 1.4 becomes 1.
            defDao.upsert(
                row.copy(
                    replyCount = count.coerceIn(1, 16),
                    replyCountWeight = countWeight.coerceIn(0f, 1f),
                    replyLengthLevel = lengthLevel.coerceIn(0, 7),
                    replyLengthWeight = lengthWeight.coerceIn(0f, 1f),
                    updatedAt = System.currentTimeMillis(),
                )
            )
            sync.syncActive()
        }
    }

    /**
     * Only creates a status row; an existing one is never changed, so later edits of the initial
     * values do not reach it.
     */
    suspend fun seedInitialStatusIfAbsent(entityId: String) {
        withContext(io) {
            val statusDao = hub.require().statusDao()
            if (statusDao.get(entityId) != null) return@withContext
            val row = definitionDao.byId(entityId) ?: return@withContext
            // When both values are blank no row is written at all.
            if (row.initialMood.isBlank() && row.initialStatus.isBlank()) return@withContext
            // Mood is trimmed and cut to 5 characters, status to 60; if only one side is blank,
            // that side gets its default text, e.g. a blank mood with status "on duty" stores the
            // default mood and "on duty".
            statusDao.upsert(
                StatusEntity(
                    characterId = entityId,
                    mood = row.initialMood.trim().take(5).ifBlank { "平静" },
                    status = row.initialStatus.trim().take(60).ifBlank { "待机" },
                )
            )
        }
    }

    /**
     * Changes only the definition's seed values, with the same 5 and 60 character limits; no sync
     * call follows.
     */
    suspend fun updateInitialStatus(entityId: String, mood: String, status: String) {
        withContext(io) {
            val row = definitionDao.byId(entityId) ?: return@withContext
            definitionDao.upsert(
                row.copy(
                    initialMood = mood.trim().take(5),
                    initialStatus = status.trim().take(60),
                    updatedAt = System.currentTimeMillis(),
                )
            )
        }
    }

    /**
     * Unlike observeDefinitions, no flowOn is applied here.
     */
    fun observePortraits(entityId: String): Flow<List<CustomOperatorPortraitEntity>> {
        return shared.customOperatorPortraitDao().observeByCharacter(entityId)
    }

    suspend fun allPortraits(): List<CustomOperatorPortraitEntity> = withContext(io) {
        shared.customOperatorPortraitDao().allOnce()
    }

    /**
     * Returns false if the definition is missing or the image cannot be saved; nothing is inserted
     * then.
     */
    suspend fun addPortrait(
        entityId: String,
        uri: Uri,
        label: String,
        description: String,
    ): Boolean = withContext(io) {
        val defDao = definitionDao
        val row = defDao.byId(entityId) ?: return@withContext false
        val relPath = files.saveNewPortrait(entityId, uri)
            ?: return@withContext false
        val portraitDao = shared.customOperatorPortraitDao()
        // The new portrait goes after the current highest sortOrder: with maxOrder 3 it gets
        // sortOrder 4 and, without a label, the default label number 5.
        val maxOrder = portraitDao.maxOrder(entityId)
        portraitDao.upsert(
            CustomOperatorPortraitEntity(
                id = UUID.randomUUID().toString(),
                characterId = entityId,
                label = label.trim().ifBlank { "立绘 ${maxOrder + 2}" },
                path = relPath,
                description = description.trim().take(600),
                createdAt = System.currentTimeMillis(),
                sortOrder = maxOrder + 1,
            )
        )
        // The first portrait becomes the avatar when none is set yet.
        if (row.avatarPath.isBlank()) {
            defDao.upsert(row.copy(avatarPath = relPath, updatedAt = System.currentTimeMillis()))
        }
        sync.syncActive()
        true
    }

    suspend fun updatePortraitMeta(id: String, label: String, description: String) {
        withContext(io) {
            val portraitDao = shared.customOperatorPortraitDao()
            val row = portraitDao.byId(id) ?: return@withContext
            portraitDao.upsert(
                row.copy(
                    label = label.trim().ifBlank { "未命名立绘" },
                    description = description.trim().take(600),
                )
            )
            sync.syncActive()
        }
    }

    suspend fun deletePortrait(id: String): Boolean = withContext(io) {
        val portraitDao = shared.customOperatorPortraitDao()
        val row = portraitDao.byId(id) ?: return@withContext false
        // The row is removed before its file, so no remaining row points at a deleted file.
        portraitDao.delete(id)
        files.deleteByStoragePath(row.path)
        val defDao = definitionDao
        val cur = defDao.byId(row.characterId)
        if (cur != null && cur.avatarPath == row.path) {
            // Takes the first remaining portrait in the DAO's list order, or an empty path when
            // none is left.
            val next = portraitDao.listByCharacter(row.characterId).firstOrNull()?.path.orEmpty()
            defDao.upsert(cur.copy(avatarPath = next, updatedAt = System.currentTimeMillis()))
        }
        sync.syncActive()
        true
    }

    suspend fun reorderPortraits(ids: List<String>) {
        withContext(io) {
            shared.customOperatorPortraitDao().reorder(ids)
            sync.syncActive()
        }
    }

    suspend fun syncActivePortraits() {
        withContext(io) {
            sync.syncActive()
        }
    }

    /**
     * Used for restoring data: createdAt and sortOrder are taken as given, and the description is
     * not trimmed or capped.
     */
    suspend fun importPortrait(
        entityId: String,
        fileName: String,
        bytes: ByteArray,
        label: String,
        description: String,
        createdAt: Long,
        sortOrder: Int,
    ): Boolean = withContext(io) {
        val relPath = files.writePortraitBytes(entityId, fileName, bytes)
            ?: return@withContext false
        val portrait = CustomOperatorPortraitEntity(
            id = UUID.randomUUID().toString(),
            characterId = entityId,
            label = label.ifBlank { "立绘" },
            path = relPath,
            description = description,
            createdAt = createdAt,
            sortOrder = sortOrder,
        )
        shared.customOperatorPortraitDao().upsert(portrait)
        val defDao = definitionDao
        // A portrait without a matching definition still counts as imported.
        val row = defDao.byId(entityId) ?: return@withContext true
        if (row.avatarPath.isBlank()) {
            // Sets the avatar only when none exists, without touching updatedAt; no sync call is
            // made here.
            defDao.upsert(row.copy(avatarPath = relPath))
        }
        true
    }

    /**
     * Refuses to overwrite: returns false if the id already exists, the pack is unreadable, or its
     * id differs from the entity's.
     */
    suspend fun importDefinition(
        entity: CustomOperatorEntity,
        imageBytes: ByteArray?,
    ): Boolean = withContext(io) {
        val defDao = definitionDao
        if (defDao.byId(entity.entityId) != null) return@withContext false
        val meta = OperatorPackParser.parse(entity.packJson)
        val metaId = meta?.entityId
        // A null parse result gives a null metaId, which never equals the entity id, so bad packs
        // are rejected here.
        if (metaId != entity.entityId) return@withContext false
        val operatorDao = hub.require().operatorDao()
        val preset = operatorDao.byId(entity.entityId)
        // An id used by a non-custom preset operator cannot be taken by an import.
        if (preset != null && !preset.isCustom) return@withContext false
        // Any avatarPath in the incoming entity is replaced, either by the new file's storage path
        // or by an empty string.
        val written = if (imageBytes != null) {
            val ok = files.writeBytes(entity.entityId, imageBytes)
            if (!ok) {
                return@withContext false
            }
            files.storagePath(entity.entityId)
        } else {
            ""
        }
        defDao.upsert(
            entity.copy(
                avatarPath = written,
                updatedAt = System.currentTimeMillis(),
            )
        )
        sync.syncActive()
        true
    }

    /**
     * No-op for unknown ids; otherwise cleans persona data, the definition, its portraits, files
     * and search history.
     */
    suspend fun deleteEverywhere(entityId: String) {
        withContext(io) {
            val defDao = definitionDao
            if (defDao.byId(entityId) == null) return@withContext
            // The cleanup built by deleteOperatorFromPersona is applied to each persona before the
            // shared rows go away.
            hub.forEachPersona(hub.deleteOperatorFromPersona(entityId))
            defDao.delete(entityId)
            shared.customOperatorPortraitDao().deleteByCharacter(entityId)
            files.deleteAll(entityId)
            // Clears the operator's own history key and drops the id from the global history.
            SettingsStore.clearSearchHistory("operator:$entityId")
            SettingsStore.removeSearchHistory("global", entityId)
        }
    }

    companion object {
        @Deprecated("")
        const val DOCTOR_ID: String = "Doctor"
        /**
         * Accepts 1 to 32 ASCII letters, digits, underscores or hyphens: "Unit_07" matches, while
         * "unit 07" and an empty string do not.
         */
        val ID_PATTERN: Regex = Regex("^[A-Za-z0-9_-]{1,32}$")
    }
}
