/*
 * Maps stored operator rows to summary and detail models, and provides a repository that edits
 * those rows and their uploaded portraits through DAOs fetched from DatabaseHub. Most suspend
 * methods switch to the io dispatcher, load the row by id, and write back a copy with a fresh
 * updatedAt. Pack edits and resets run through OperatorPackParser, and for custom operators they
 * are also written into CustomOperatorRepository. Uploaded portraits exist both as files under
 * filesDir, referenced by a "local:" relative path, and as portrait rows.
 */
package cn.norberio.perch.data

import android.net.Uri
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.OperatorDao
import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.local.OperatorPortraitDao
import cn.norberio.perch.data.local.OperatorPortraitEntity
import cn.norberio.perch.data.model.Operator
import cn.norberio.perch.data.model.OperatorSummary
import cn.norberio.perch.data.model.PortraitItem
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ─── DB ↔ 域模型映射 ──────────────────────────────────────────────────────────

internal fun OperatorEntity.toSummary(): OperatorSummary {
    // A null avatarPaths decodes as an empty list. Without a selected avatar, the first decoded
    // path is used, or null if there is none.
    val skins = OperatorPackParser.decodeImages(avatarPaths ?: "[]")
    return OperatorSummary(entityId, nameCn, operatorClass, faction, selectedAvatar ?: skins.firstOrNull(), isCustom)
}

/**
 * Any stored timeMode other than "custom", including null, reads as "system". hasBackup only
 * reports whether a backup text exists.
 */
internal fun OperatorEntity.toDomain(): Operator {
    val skins = OperatorPackParser.decodeImages(avatarPaths ?: "[]")
    return Operator(
        id = entityId,
        nameCn = nameCn,
        nameEn = nameEn,
        race = race,
        operatorClass = operatorClass,
        branch = branch,
        faction = faction,
        avatarPath = avatarPath,
        imagePaths = OperatorPackParser.decodeImages(imagePaths),
        packJson = packJson,
        skinImages = decodeSkinImages(skinImages),
        avatarPaths = skins,
        selectedAvatar = selectedAvatar,
        selectedSkin = selectedSkin,
        timeMode = when (timeMode) {
            "custom" -> "custom"
            else -> "system"
        },
        customTime = customTime,
        replyCount = replyCount,
        replyCountWeight = replyCountWeight,
        replyLengthLevel = replyLengthLevel,
        replyLengthWeight = replyLengthWeight,
        hasBackup = packJsonBackup != null,
        isCustom = isCustom,
        selectedPortrait = selectedPortrait,
    )
}

/** 把 JSON 对象解析为皮肤图片映射；解析失败返回空 Map */
internal fun decodeSkinImages(raw: String?): Map<String, String> = try {
    // Null input is read as an empty object, and any parse failure yields an empty map. optString
    // stores each value as its string form, e.g. {"a":"x.png"} gives a → x.png.
    val o = JSONObject(raw ?: "{}")
    buildMap { for (k in o.keys()) put(k, o.optString(k)) }
} catch (e: Exception) { emptyMap() }

/**
 * 角色数据仓库：在 IO 调度器上读写角色、角色包、皮肤与立绘。
 */
class OperatorRepository internal constructor(
    private val db: DatabaseHub,
    internal val customOperatorRepository: CustomOperatorRepository,
    private val images: ImageStorage,
    internal val pinyinIndex: PinyinIndex,
    private val io: CoroutineDispatcher,
) {
    /**
     * These are getters, not stored fields: every access calls db.require() again, so no DAO is
     * held between calls.
     */
    internal val operatorDao: OperatorDao get() = db.require().operatorDao()
    internal val portraitDao: OperatorPortraitDao get() = db.require().operatorPortraitDao()

    /**
     * flowOn runs the DAO query and the mapping upstream of it on io.
     */
    fun observeOperators(): Flow<List<OperatorSummary>> =
        operatorDao.observeAll().mapToSummaries(this).flowOn(io)

    fun observeOperator(id: String): Flow<Operator?> =
        operatorDao.observeById(id).mapToOperator().flowOn(io)

    suspend fun getPackText(id: String): String? = withContext(io) {
        operatorDao.byId(id)?.packJson
    }

    suspend fun savePackText(id: String, text: String): PackSaveResult = withContext(io) {
        savePackTextBody(id, text)
    }

    /** 用备份的原始角色包重置：行级字段、皮肤选择都回到原始状态；自定义角色同时更新其定义。 */
    suspend fun resetPack(id: String): PackResetResult = withContext(io) {
        // A missing row yields NotFound, and a row without a backup yields NoBackup.
        val entity = operatorDao.byId(id) ?: return@withContext PackResetResult.NotFound
        val originalText = entity.packJsonBackup ?: return@withContext PackResetResult.NoBackup
        // A backup that fails formatting is still used as-is. Only a failed parse turns the result
        // into NoBackup.
        val normalizedText = when (val formatted = OperatorPackParser.format(originalText)) {
            is OperatorPackParser.FormatResult.Ok -> formatted.text
            is OperatorPackParser.FormatResult.Error -> originalText
        }
        val pack = OperatorPackParser.parse(normalizedText) ?: return@withContext PackResetResult.NoBackup
        // The restored pack's first skin key replaces the previous choice. packJsonBackup is left
        // in place, so a reset can be repeated.
        val selectedSkin = OperatorPackParser.firstSkinKey(normalizedText)
        operatorDao.update(
            entity.copy(
                nameCn = pack.nameCn,
                entityId = pack.entityId,
                race = pack.race,
                operatorClass = pack.operatorClass,
                branch = pack.branch,
                faction = pack.faction,
                packJson = normalizedText,
                userEdited = false,
                updatedAt = System.currentTimeMillis(),
                selectedSkin = selectedSkin,
            ),
        )
        // Custom operators also push the restored text into their shared definition after the row
        // update.
        if (entity.isCustom) customOperatorRepository.updateDefinition(entity.entityId, normalizedText)
        PackResetResult.Success(pack.nameCn)
    }

    /**
     * Like the other single-field setters here, an unknown id is a silent no-op.
     */
    suspend fun selectSkin(id: String, skinKey: String): Unit = withContext(io) {
        val entity = operatorDao.byId(id) ?: return@withContext
        operatorDao.update(entity.copy(updatedAt = System.currentTimeMillis(), selectedSkin = skinKey))
    }

    suspend fun setTimeMode(id: String, mode: String): Unit = withContext(io) {
        val entity = operatorDao.byId(id) ?: return@withContext
        operatorDao.update(entity.copy(updatedAt = System.currentTimeMillis(), timeMode = if (mode == "custom") "custom" else "system"))
    }

    suspend fun setCustomTime(id: String, time: String?): Unit = withContext(io) {
        val entity = operatorDao.byId(id) ?: return@withContext
        operatorDao.update(entity.copy(updatedAt = System.currentTimeMillis(), customTime = time))
    }

    suspend fun selectAvatar(id: String, path: String): Unit = withContext(io) {
        val entity = operatorDao.byId(id) ?: return@withContext
        operatorDao.update(entity.copy(updatedAt = System.currentTimeMillis(), selectedAvatar = path))
    }

    // ── 用户自定义立绘 ───────────────────────────────────────────────────────────

    fun observePortraits(characterId: String): Flow<List<PortraitItem>> =
        portraitDao.observeByCharacter(characterId).map { portraitItems(characterId) }

    /** 返回是否上传成功。 */
    suspend fun addUploadedPortrait(characterId: String, uri: Uri, label: String, description: String): Boolean = withContext(io) {
        // A compression failure returns false before any file or row is created.
        val webp = images.compressToWebp(uri) ?: return@withContext false
        // Files are grouped per active persona and named with a random UUID, so repeated uploads
        // get distinct names.
        val personaId = PersonaStore.active.value.id
        val dest = File(images.filesDir, "operator_images/$personaId/${UUID.randomUUID()}.webp")
        if (!images.write(dest, webp)) return@withContext false
        // 含 persona 子目录、相对 filesDir 的路径。
        val rel = "local:" + dest.absolutePath.removePrefix(images.filesDir.absolutePath + "/")
        // New uploads go after the current last one. With maxOrder 2, sortOrder is 3 and a blank
        // label becomes "立绘 4".
        val maxOrder = portraitDao.maxOrder(characterId)
        val sort = maxOrder + 1
        portraitDao.upsert(
            OperatorPortraitEntity(
                id = UUID.randomUUID().toString(), characterId = characterId,
                label = label.trim().ifBlank { "立绘 ${maxOrder + 2}" },
                path = rel, description = description.trim().take(600),
                source = "upload", createdAt = System.currentTimeMillis(), sortOrder = sort,
            ),
        )
        true
    }

    /** 只改命名和描述。 */
    suspend fun updatePortraitMeta(id: String, label: String, description: String): Unit = withContext(io) {
        // A blank label falls back to "未命名立绘". The description is trimmed and cut to 600
        // characters, as on upload.
        portraitDao.updateMeta(id, label.trim().ifBlank { "未命名立绘" }, description.trim().take(600))
    }

    /**
     * 只允许删上传的立绘：删库记录和文件，并把角色里指向它的头像、选中立绘引用清掉。
     * 返回是否删除成功。
     */
    suspend fun deletePortrait(id: String): Boolean = withContext(io) {
        // Unknown ids and portraits whose source is not "upload" return false without changing
        // anything.
        val entity = portraitDao.byId(id) ?: return@withContext false
        if (entity.source != "upload") return@withContext false
        portraitDao.delete(id)
        // The file path is rebuilt by stripping "local:", which reverses the relative path built
        // on upload.
        File(images.filesDir, entity.path.removePrefix("local:")).let { images.delete(it) }
        // When the owning row exists, avatars [local:a, local:b] with local:a selected become
        // [local:b] with local:b selected.
        operatorDao.byId(entity.characterId)?.let { row ->
            val remaining = OperatorPackParser.decodeImages(row.avatarPaths ?: "[]").filter { it != entity.path }
            // 头像指向被删立绘或未设置时，回落到剩余的第一张。
            val selected = row.selectedAvatar?.takeIf { it != entity.path } ?: remaining.firstOrNull()
            // The selected portrait is cleared only when it was this id. True is returned even
            // when no operator row was found.
            val selectedPortrait = row.selectedPortrait?.takeIf { it != id }
            operatorDao.update(row.copy(updatedAt = System.currentTimeMillis(), avatarPaths = OperatorPackParser.encodeImages(remaining), selectedAvatar = selected, selectedPortrait = selectedPortrait))
        }
        true
    }

    /** 删除 [characterId] 的一张上传立绘（见 [deletePortrait]）。 */
    suspend fun removeUploadedPortrait(characterId: String, id: String): Boolean = deletePortrait(id)

    /** 按给定顺序持久化立绘排序。 */
    suspend fun reorderPortraits(ids: List<String>): Unit = withContext(io) {
        portraitDao.reorder(ids)
    }

    /** 记录角色选中的立绘（内置皮肤键或上传立绘 id）。 */
    suspend fun selectPortrait(characterId: String, keyOrId: String): Unit = withContext(io) {
        val entity = operatorDao.byId(characterId) ?: return@withContext
        operatorDao.update(entity.copy(updatedAt = System.currentTimeMillis(), selectedPortrait = keyOrId))
    }

    suspend fun portraitDescription(characterId: String, selected: String?): String? = withContext(io) {
        portraitDescriptionBody(selected, this@OperatorRepository)
    }

    /** 当前角色的全部立绘：内置皮肤在前，上传立绘在后。 */
    suspend fun portraitItems(operatorId: String): List<PortraitItem> = withContext(io) {
        val entity = operatorDao.byId(operatorId) ?: return@withContext emptyList()
        val avatars = decodeSkinImages(entity.skinImages)
        // The skin key serves as both id and label. The image comes from skinImages and is null
        // when the key has no entry.
        val builtIn = OperatorPackParser.skinKeys(entity.packJson).map { key -> PortraitItem(key, key, avatars[key], "", "builtin") }
        // observePortraits re-runs this whole lookup each time the portrait query emits.
        val uploaded = portraitDao.listByCharacter(operatorId).map { PortraitItem(it.id, it.label, it.path, it.description, it.source) }
        builtIn + uploaded
    }

    /** 提示词用的立绘：返回皮肤键，以及所选上传立绘的描述（空白则为 null）。 */
    suspend fun promptPortrait(operatorId: String): Pair<String?, String?> = withContext(io) {
        // No row gives (null, null). No selection gives (selectedSkin, null). A selection without
        // a portrait row, such as a skin key, gives (that key, null).
        val entity = operatorDao.byId(operatorId) ?: return@withContext null to null
        val selected = entity.selectedPortrait
        if (selected.isNullOrBlank()) return@withContext entity.selectedSkin to null
        val portrait = portraitDao.byId(selected) ?: return@withContext selected to null
        entity.selectedSkin to portrait.description.ifBlank { null }
    }

    // ── AI 回复节奏 ───────────────────────────────────────────────────────────

    /**
     * 设回复节奏。custom 角色同时把这套设置回写到自定义角色定义；
     * 本角色字段写入前夹到合法范围。
     */
    suspend fun setReplySettings(id: String, count: Int, countWeight: Float, lengthLevel: Int, lengthWeight: Float): Unit = withContext(io) {
        val entity = operatorDao.byId(id) ?: return@withContext
        // The custom definition receives the raw arguments, and only the row values below are
        // clamped.
        if (entity.isCustom) customOperatorRepository.updateReplySettings(id, count, countWeight, lengthLevel, lengthWeight)
        // Clamping example: count 20 becomes 16, lengthLevel -1 becomes 0, and a weight of 1.5
        // becomes 1.0.
        val safeCount = count.coerceIn(1, 16)
        val safeCountWeight = countWeight.coerceIn(0f, 1f)
        val safeLengthLevel = lengthLevel.coerceIn(0, 7)
        val safeLengthWeight = lengthWeight.coerceIn(0f, 1f)
        operatorDao.update(entity.copy(updatedAt = System.currentTimeMillis(), replyCount = safeCount, replyCountWeight = safeCountWeight, replyLengthLevel = safeLengthLevel, replyLengthWeight = safeLengthWeight))
    }

    /**
     * 把全部非自定义角色恢复为备份的原始角色包。
     * 按 packJsonBackup 重新 parse 并覆盖行级字段，包括 nameCn/race/selectedSkin；返回恢复的数量。
     */
    suspend fun resetAllProfiles(): Int = withContext(io) {
        // Only rewritten rows are counted. Custom operators, rows without a backup and backups
        // that fail to parse are skipped.
        var count = 0
        for (entity in operatorDao.allOnce()) {
            if (entity.isCustom) continue
            val originalText = entity.packJsonBackup ?: continue
            val normalizedText = when (val formatted = OperatorPackParser.format(originalText)) {
                is OperatorPackParser.FormatResult.Ok -> formatted.text
                is OperatorPackParser.FormatResult.Error -> originalText
            }
            val pack = OperatorPackParser.parse(normalizedText) ?: continue
            val selectedSkin = OperatorPackParser.firstSkinKey(normalizedText)
            operatorDao.update(
                entity.copy(
                    nameCn = pack.nameCn,
                    entityId = pack.entityId,
                    race = pack.race,
                    operatorClass = pack.operatorClass,
                    branch = pack.branch,
                    faction = pack.faction,
                    packJson = normalizedText,
                    userEdited = false,
                    updatedAt = System.currentTimeMillis(),
                    selectedSkin = selectedSkin,
                ),
            )
            count++
        }
        count
    }

    /**
     * The current skin is kept if the new text still lists it. With keys [a, b], "b" stays "b",
     * while "x" or null becomes "a".
     */
    internal fun keepOrResetSkin(selectedSkin: String?, text: String): String? =
        selectedSkin?.takeIf { it in OperatorPackParser.skinKeys(text) } ?: OperatorPackParser.firstSkinKey(text)
}
