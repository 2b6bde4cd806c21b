/*
 * Copies user-made operators and their portraits from the shared database into one persona
 * database. syncInto runs on the given dispatcher and syncs operators before portraits, so the
 * portrait pass sees the operator rows it just wrote. Each operator row is rebuilt from the shared
 * row and its parsed pack, keeping local choices from any existing row with the same entityId.
 * Synced portraits are replaced wholesale, and selections that no longer resolve are cleared.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.local.OperatorPortraitEntity
import cn.norberio.perch.data.local.PerchDatabase
import cn.norberio.perch.data.local.SharedDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class CustomOperatorSync(
    private val hub: DatabaseHub,
    private val shared: SharedDatabase,
    private val io: CoroutineDispatcher,
) {
    suspend fun syncInto(personaDb: PerchDatabase) = withContext(io) {
        syncOperators(personaDb)
        syncPortraits(personaDb)
    }

    private suspend fun syncOperators(personaDb: PerchDatabase) {
        val source = shared.customOperatorDao().allOnce()
        // An empty shared table leaves the persona's custom operators untouched; rows absent from
        // a non-empty source are not deleted either, because only upsertAll is called.
        if (source.isEmpty()) return
        // Existing rows supply per-persona state such as the backup pack, skin, time mode and
        // userEdited; a shared row whose pack fails to parse is left out of the batch.
        val existing = personaDb.operatorDao().customOperators().associateBy { it.entityId }
        personaDb.operatorDao().upsertAll(
            source.mapNotNull { customEntity ->
                val pack = OperatorPackParser.parse(customEntity.packJson) ?: return@mapNotNull null
                // Null on a first sync, so each old?. field falls back: packJsonBackup becomes the
                // current packJson and userEdited becomes false.
                val old = existing[customEntity.entityId]
                // A blank path becomes null, so for "  " avatarPaths encodes an empty list and
                // selectedAvatar keeps the old value.
                val customAvatar = customEntity.avatarPath.takeIf { it.isNotBlank() }
                OperatorEntity(
                    entityId = customEntity.entityId,
                    nameCn = customEntity.nameCn.ifBlank { pack.nameCn },
                    nameEn = customEntity.entityId,
                    race = pack.race,
                    operatorClass = pack.operatorClass,
                    branch = pack.branch,
                    faction = pack.faction,
                    avatarPath = customAvatar,
                    imagePaths = OperatorPackParser.encodeImages(emptyList()),
                    packJson = customEntity.packJson,
                    isCustom = true,
                    updatedAt = customEntity.updatedAt,
                    packJsonBackup = old?.packJsonBackup ?: customEntity.packJson,
                    selectedSkin = old?.selectedSkin,
                    skinImages = old?.skinImages,
                    avatarPaths = OperatorPackParser.encodeImages(listOfNotNull(customAvatar)),
                    selectedAvatar = customAvatar ?: old?.selectedAvatar,
                    timeMode = old?.timeMode,
                    customTime = old?.customTime,
                    replyCount = customEntity.replyCount,
                    replyCountWeight = customEntity.replyCountWeight,
                    replyLengthLevel = customEntity.replyLengthLevel,
                    replyLengthWeight = customEntity.replyLengthWeight,
                    userEdited = old?.userEdited ?: false,
                )
            },
        )
    }

    private suspend fun syncPortraits(personaDb: PerchDatabase) {
        val source = shared.customOperatorPortraitDao().allOnce()
        // Deleting before re-inserting drops portraits removed from the shared table; with an
        // empty source every synced custom portrait is gone.
        personaDb.operatorPortraitDao().deleteAllCustomSynced()
        source.forEach { portrait ->
            personaDb.operatorPortraitDao().upsert(
                OperatorPortraitEntity(
                    id = portrait.id,
                    characterId = portrait.characterId,
                    label = portrait.label,
                    path = portrait.path,
                    description = portrait.description,
                    source = "custom",
                    createdAt = portrait.createdAt,
                    sortOrder = portrait.sortOrder,
                ),
            )
        }
        val portraitIds = source.map { it.id }.toSet()
        // Clear selections that point to neither a synced portrait nor a skin of the pack
        personaDb.operatorDao().customOperators().forEach { operator ->
            val selected = operator.selectedPortrait ?: return@forEach
            // A selection survives only if it names a synced portrait id or a skin key of the
            // pack; otherwise it is nulled and updatedAt refreshed.
            if (selected !in portraitIds && selected !in OperatorPackParser.skinKeys(operator.packJson)) {
                personaDb.operatorDao().update(operator.copy(
                    selectedPortrait = null,
                    updatedAt = System.currentTimeMillis(),
                ))
            }
        }
    }

    suspend fun syncActive() = syncInto(hub.require())
}
