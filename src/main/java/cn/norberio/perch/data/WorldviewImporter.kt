/*
 * Imports the built-in operator archives shipped in the APK's assets into the local Room database,
 * and reports progress through a StateFlow that moves from Idle to Running and then to Done or
 * Failed. importIfNeeded serializes callers with a mutex and runs runImport on the injected
 * dispatcher. runImport reads the pack index and compares it with the stored import metadata. It
 * then either takes a fast path or reads the manifest and parses each pack. New packs are
 * collected in memory and written together with the metadata in one transaction. Packs the user
 * has edited are updated immediately as they are met in the loop.
 */
package cn.norberio.perch.data

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.ImportMetaEntity
import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.local.PerchDatabase
import cn.norberio.perch.data.model.ImportState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把随安装包打入的内置世界档案导入本地库。
 *
 * 流程：先读轻量索引 pack-index.json（版本、总数、档案文件列表），
 * 用来判定是否已导入、是否需要重做；真需要导入时再读素材清单
 * manifest.json。档案随后逐份从 APK assets 读取并解析，批量写入本地。
 * 整库写入走 Room 事务：要么全部成功（ImportMetaEntity 元数据同步写入），
 * 要么整批回滚。
 *
 * - 内置档案的来源记为 "system"，不占用户的「本地」标签；
 * - 档案版本（meta.version）变化或内置数量不符会触发重做；
 * - 用户手动编辑过的档案不覆盖，只回填皮肤表、候选头像、默认皮肤与默认头像。
 */
class WorldviewImporter(
    private val context: Context,
    private val hub: DatabaseHub,
    private val io: CoroutineDispatcher,
) {
    /**
     * The database is looked up through hub.require() on every access, so the DAOs always use
     * whatever database the hub holds at that moment.
     */
    private val db: PerchDatabase get() = hub.require()
    private val operatorDao get() = db.operatorDao()
    private val metaDao get() = db.importMetaDao()

    private val _state = MutableStateFlow<ImportState>(ImportState.Idle)
    val state: StateFlow<ImportState> = _state.asStateFlow()

    /**
     * Concurrent callers run one at a time. A second caller waits, then rereads the metadata and
     * normally takes the fast path.
     */
    private val mutex = Mutex()

    /** 未导入、版本变化或内置数量不符时才导入；否则只读索引与元数据。 */
    suspend fun importIfNeeded() {
        mutex.withLock {
            withContext(io) {
                try {
                    runImport()
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    Log.w(TAG, "内置档案导入失败", e)
                    _state.value = ImportState.Failed("导入内置档案失败：${e.message ?: "未知错误"}")
                }
            }
        }
    }

    /** 失败重试：再走一遍 importIfNeeded（已成功则直接置 Done）。 */
    suspend fun retry() {
        importIfNeeded()
    }

    /**
     * Only clears the published state. It neither touches the database nor stops an import that is
     * already running.
     */
    fun reset() {
        _state.value = ImportState.Idle
    }

    private suspend fun runImport() {
        // A missing or invalid index ends the run as Failed before any database access.
        val index = readIndex() ?: run {
            _state.value = ImportState.Failed("安装包内缺少干员档案索引，请重新安装。")
            return
        }

        val existing = metaDao.byId(META_ID)
        // Any difference in the version string counts. For example, stored "3" against index "4"
        // forces a reimport.
        val needImport = existing == null || existing.version != index.version
        // 快路径只需索引 + 已导入版本 + 索引里的预期数量——
        // 数量一致才算「真正已导入」，此时不读素材清单。
        if (!needImport && operatorDao.builtinCount() == index.count) {
            _state.value = ImportState.Done
            return
        }

        // The total counts every listed file, including files that are later skipped.
        val total = index.packs.size
        _state.value = ImportState.Running(0, total)

        // 真要（重）导入才读素材清单。
        val (manifest, imageTotal) = readManifest()
        // The set of edited IDs is read once, before the loop, and used to route each parsed pack.
        val edited = operatorDao.editedIds().toHashSet()

        // 逐份解析，内存累积后写入。每 8 份发一次进度并让出一次调度。
        val imported = ArrayList<OperatorEntity>(index.packs.size)
        var processed = 0
        for (file in index.packs) {
            // Checks for cancellation once per file. Updates to edited rows made before that point
            // are already written.
            currentCoroutineContext().ensureActive()
            val pack = readAsset("worldview/packs/$file")
            // Parsing runs only when the asset was read. A failed read or failed parse both lead
            // to the skip log below.
            val parsed = pack?.let { OperatorPackParser.parse(it) }
            if (pack != null && parsed != null) {
                // The manifest is keyed by entityId. With no entry, images and avatars are empty
                // and skins is null.
                val entry = manifest[parsed.entityId]
                val images = entry?.images.orEmpty()
                val avatars = entry?.avatars.orEmpty()
                // 写入前格式化档案，失败回退原文。selectedSkin 与头像候选也在此解析。
                val formatted = when (val fr = OperatorPackParser.format(pack)) {
                    is OperatorPackParser.FormatResult.Ok -> fr.text
                    is OperatorPackParser.FormatResult.Error -> pack
                }
                // The manifest's skins table wins. Only when it yields no key is the key taken
                // from the formatted pack text.
                val skinKey = entry?.skins?.firstSkinKey() ?: OperatorPackParser.firstSkinKey(formatted)

                // Edited rows never go into the batch, so upsertAll cannot overwrite the user's
                // fields.
                if (parsed.entityId in edited) {
                    // 用户已手动改过：只回填皮肤表、候选头像、默认皮肤 key 与默认头像，
                    // 其余字段保持不变。
                    val cur = operatorDao.byId(parsed.entityId)
                    // If the row is gone even though its ID was listed as edited, nothing is
                    // written for this pack.
                    if (cur != null) {
                        // The stored avatar list is kept unless the manifest supplies at least one
                        // avatar.
                        val seededAvatars =
                            if (avatars.isNotEmpty()) OperatorPackParser.encodeImages(avatars) else
                                cur.avatarPaths
                        // This write happens inside the loop, outside the transaction below.
                        operatorDao.update(
                            cur.copy(
                                selectedSkin = cur.selectedSkin ?: skinKey,
                                skinImages = entry?.skins ?: cur.skinImages,
                                avatarPaths = seededAvatars,
                                selectedAvatar = cur.selectedAvatar
                                    ?: pickAvatarFor(avatars, parsed.nameCn),
                            ),
                        )
                    }
                } else {
                    // Non-edited packs are rebuilt from the asset. nameEn is left empty and
                    // userEdited is reset to false.
                    imported += OperatorEntity(
                        entityId = parsed.entityId,
                        nameCn = parsed.nameCn,
                        nameEn = "",
                        race = parsed.race,
                        operatorClass = parsed.operatorClass,
                        branch = parsed.branch,
                        faction = parsed.faction,
                        // 默认头像优先精英0，其次精英2。
                        avatarPath = pickAvatar(images),
                        imagePaths = OperatorPackParser.encodeImages(images),
                        packJson = formatted,
                        userEdited = false,
                        updatedAt = System.currentTimeMillis(),
                        selectedSkin = skinKey,
                        skinImages = entry?.skins,
                        avatarPaths = OperatorPackParser.encodeImages(avatars),
                        selectedAvatar = pickAvatarFor(avatars, parsed.nameCn),
                    )
                }
            } else {
                Log.w(TAG, "跳过无法解析的档案：$file")
            }
            // Skipped files advance the counter too, so progress tracks files, not imported rows.
            processed++
            if (processed % PROGRESS_STEP == 0) {
                // Progress is published only at multiples of 8. With 20 files, the last Running
                // value is (16, 20), followed by Done.
                _state.value = ImportState.Running(processed, total)
                yield()
            }
        }

        // 写入全部成功才标记导入过——否则会「标已导入、库里缺人」。
        // 整库写入走 Room 事务（upsertAll + 元数据落库），要么全成功要么回滚。
        val db = hub.require()
        // builtinCount is read inside the transaction after the upsert, so it reflects the new
        // rows. imageTotal is the sum over all manifest entries, not only the packs that were
        // imported.
        db.withTransaction {
            operatorDao.upsertAll(imported)
            metaDao.upsert(
                ImportMetaEntity(
                    id = META_ID,
                    version = index.version,
                    importedAt = System.currentTimeMillis(),
                    operatorCount = operatorDao.builtinCount(),
                    imageCount = imageTotal,
                ),
            )
        }
        // Reached only after the transaction returns. An exception from the transaction propagates
        // to importIfNeeded and becomes Failed.
        _state.value = ImportState.Done
    }

    /** 默认头像优先精英0、其次精英2；都没有再退到列表第一张。 */
    private fun pickAvatar(paths: List<String>): String? =
        paths.firstOrNull { it.contains("精英0") }
            ?: paths.firstOrNull { it.contains("精英2") }
            ?: paths.firstOrNull()

    /** 优先选文件名（去掉目录与扩展名）等于中文名的候选头像；没有则退到首张。 */
    private fun pickAvatarFor(paths: List<String>, nameCn: String): String? =
        paths.firstOrNull { it.substringAfterLast('/').substringBeforeLast('.') == nameCn }
            ?: paths.firstOrNull()

    /** 皮肤表里有精英0就返回它，否则返回第一个 key；空表或不合法返回 null。 */
    private fun String?.firstSkinKey(): String? {
        // A null or blank table gives null, so the caller falls back to the key parsed from the
        // pack.
        if (this.isNullOrBlank()) return null
        return try {
            val obj = org.json.JSONObject(this)
            var first: String? = null
            // Remembers the first key yielded by keys() but keeps scanning, because the "精英0" key
            // anywhere in the table takes precedence.
            for (k in obj.keys()) {
                if (first == null) first = k
                if (k == "精英0") return k
            }
            first
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Holds the version compared with the stored metadata, the expected built-in count and the
     * pack file names under the packs directory.
     */
    private data class PackIndex(
        val version: String,
        val count: Int,
        val packs: List<String>,
    )

    /**
     * skins is the raw JSON text of the manifest's skins object and is stored as-is in skinImages.
     */
    private data class ManifestEntry(
        val images: List<String>,
        val skins: String?,
        val avatars: List<String>,
    )

    /** 轻量索引：容错解析，不合法返回 null（上层按 Failed 处理）。 */
    private fun readIndex(): PackIndex? {
        val raw = readAsset("worldview/pack-index.json") ?: return null
        return try {
            val root = JSONObject(raw)
            // A missing packs array, a blank version or an empty file list all make the index
            // invalid. A missing count defaults to 0.
            val packs = root.optJSONArray("packs") ?: return null
            val index = PackIndex(
                version = root.optString("version"),
                count = root.optInt("count"),
                packs = packs.toStringList(),
            )
            if (index.version.isBlank() || index.packs.isEmpty()) null else index
        } catch (e: Exception) {
            Log.w(TAG, "档案索引不是合法 JSON", e)
            null
        }
    }

    /** 素材清单：干员 ID → 展示素材（精英立绘 + 皮肤表 + 候选头像）；容错：不合法返回空表。 */
    private fun readManifest(): Pair<Map<String, ManifestEntry>, Int> {
        // A missing or malformed manifest does not stop the import; packs are then imported
        // without images, skins or avatars.
        val raw = readAsset("worldview/manifest.json") ?: return emptyMap<String, ManifestEntry>() to 0
        return try {
            val characters = JSONObject(raw).optJSONObject("characters") ?: return emptyMap<String, ManifestEntry>() to 0
            val map = HashMap<String, ManifestEntry>()
            for (id in characters.keys()) {
                // Entries that are not JSON objects are skipped.
                val img = characters.optJSONObject(id) ?: continue
                val images = img.optJSONArray("images")?.toStringList().orEmpty()
                val skins = img.optJSONObject("skins")?.toString()
                val avatars = img.optJSONArray("avatars")?.toStringList().orEmpty()
                map[id] = ManifestEntry(images = images, skins = skins, avatars = avatars)
            }
            // The second value is the total number of images across all entries. For example,
            // entries with 3 and 2 images give 5.
            map to map.values.sumOf { it.images.size }
        } catch (e: Exception) {
            Log.w(TAG, "素材清单不是合法 JSON", e)
            emptyMap<String, ManifestEntry>() to 0
        }
    }

    /**
     * Any failure, including exceeding the size cap, yields null rather than throwing.
     */
    private fun readAsset(path: String): String? = runCatching {
        context.assets.open(path).use { stream ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(65_536)
            var total = 0L
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                total += read
                // The total is checked before the chunk is written, so reading stops as soon as
                // the cap is crossed.
                if (total > MAX_ASSET_BYTES) error("素材文件过大：$path")
                out.write(buffer, 0, read)
            }
            out.toString(Charsets.UTF_8.name())
        }
    }.getOrNull()

    private fun JSONArray.toStringList(): List<String> = buildList {
        for (i in 0 until length()) {
            // Blank items are dropped. optString converts non-string items to text.
            optString(i).takeIf { it.isNotBlank() }?.let(::add)
        }
    }

    companion object {
        private const val TAG = "WorldviewImporter"
        private const val ASSET_DIR = "worldview" // assets/worldview
        private const val META_ID = "worldview"
        private const val PROGRESS_STEP = 8
        /**
         * The cap is 32 × 1024 × 1024 = 33,554,432 bytes per asset.
         */
        private const val MAX_ASSET_BYTES = 32L * 1024L * 1024L
    }
}
