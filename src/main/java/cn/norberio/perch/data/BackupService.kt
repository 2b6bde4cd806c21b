/*
 * Writes selected app data into a zip archive and restores it from one. Export collects every file
 * into an insertion-ordered map. It first adds per-persona JSON and portrait bytes read from each
 * persona's Room database through withPersonaDb. Only when all personas are selected does it then
 * add the shared custom-operator, token-usage, provider and settings files, and finally
 * backup.json, which records each earlier entry's size and SHA-256. Import loads the archive under
 * entry-count and byte limits, then takes the v3 path when backup.json is present and the
 * root-level legacy layout otherwise. The v3 path verifies every indexed entry before writing
 * anything, restores each persona inside one database transaction, then applies shared files in a
 * fixed order. Both directions read and write the global PersonaStore and SettingsStore state.
 */
package cn.norberio.perch.data

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.room.withTransaction
import cn.norberio.perch.data.local.ConversationEntity
import cn.norberio.perch.data.local.CustomOperatorEntity
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.LoreEntryEntity
import cn.norberio.perch.data.local.LorePosition
import cn.norberio.perch.data.local.MemoryConfigEntity
import cn.norberio.perch.data.local.MemoryEntity
import cn.norberio.perch.data.local.MemoryType
import cn.norberio.perch.data.local.MessageStatus
import cn.norberio.perch.data.local.MessageEntity
import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.local.OperatorPortraitEntity
import cn.norberio.perch.data.local.PerchDatabase
import cn.norberio.perch.data.local.ProviderConfigEntity
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.data.local.StatusEntity
import cn.norberio.perch.data.local.TokenUsageEntity
import cn.norberio.perch.data.local.TrustEventEntity
import cn.norberio.perch.data.model.TimeMode
import cn.norberio.perch.network.ProviderCatalog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 备份目录格式 v3：
 *
 * ```
 * backup.json                                       索引 + 每个 zip 路径的 size 与 sha256、人格与范围元数据
 *
 * personas/<persona_id>/chat_data.json             这个人格的聊天会话与消息
 * personas/<persona_id>/memory_data.json           记忆、人格状态、数量上限、历史剪枝游标、信任事件
 * personas/<persona_id>/lore_data.json             世界书条目
 * personas/<persona_id>/portrait_data.json         立绘元数据
 * personas/<persona_id>/operator_data.json         干员覆盖与自建干员
 *
 * images/portrait/<persona_id>/<fileName>          立绘原始字节
 * images/custom/<character_id>/<fileName>          自建干员立绘原始字节
 *
 * shared/provider_data.json                         provider 配置列表（不包含 apiKey）
 * shared/custom_data.json                           全局自建干员定义与立绘元数据
 * shared/token_usage_data.json                      Token 用量统计
 *
 * settings_data.json                                偏好（主题 / reasoning 显隐 / extra_scene / ui_sound / 更新 / 图标样式 / 搜索历史）
 * ```
 */
class BackupService(
    internal val context: Context,
    private val hub: DatabaseHub,
    private val shared: SharedDatabase,
    private val customOperatorRepository: CustomOperatorRepository,
    private val customOperatorFiles: CustomOperatorFiles,
    private val personaStorage: PersonaStorage,
    private val providerRepository: ProviderRepository,
    internal val imageStorage: ImageStorage,
    private val io: CoroutineDispatcher,
) {

    /**
     * Runs on the io dispatcher. Every entry is built in memory before the output uri is opened,
     * so a failure while reading the databases leaves the target untouched.
     */
    suspend fun export(uri: Uri, selection: BackupSelection): ExportResult = withContext(io) {
        // The persona list is read once from the store snapshot. A Selected set filters it by id,
        // so ids that match no existing persona are dropped, and a set of only unknown ids ends at
        // the require below.
        val personas = PersonaStore.all.value
        val selectedPersonas = when (selection.personas) {
            BackupPersonaSelection.All -> personas
            is BackupPersonaSelection.Selected -> personas.filter { it.id in selection.personas.ids }
        }
        // require throws IllegalArgumentException carrying this message when the filter left no
        // persona.
        require(selectedPersonas.isNotEmpty()) { "没有可备份的人格。" }
        // linkedMapOf keeps insertion order, so zip entries are written in build order and the
        // index lists them in that same order. Every builder writes into this one map, and a
        // repeated key replaces the earlier bytes.
        val entries = linkedMapOf<String, ByteArray>()
        // Personas are handled one at a time. For a non-active persona, a database is opened and
        // closed around each call.
        selectedPersonas.forEach { persona ->
            withPersonaDb(persona) { currentDatabase ->
                buildPersonaFiles(currentDatabase, persona, selection, entries)
            }
        }
        // Shared files are global rather than per persona, so they are written only for a full
        // selection. A partial selection that includes the system category, for example, produces
        // no settings_data.json.
        if (selection.personas == BackupPersonaSelection.All) {
            if (selection.categories.contains("operator")) buildCustomFiles(entries)
            if (selection.categories.contains("token")) {
                entries["shared/token_usage_data.json"] = buildTokenUsageData().toByteArray(Charsets.UTF_8)
            }
            // Providers are included for the provider category and also when only the token
            // category is chosen. An empty provider table writes no file in either case.
            val includeProvider =
                (selection.categories.contains(BackupLayout.CATEGORY_PROVIDER) || selection.categories.contains("token")) &&
                    shared.providerConfigDao().listAll().isNotEmpty()
            if (includeProvider) {
                entries["shared/provider_data.json"] = buildProviderData().toByteArray(Charsets.UTF_8)
            }
            if (selection.categories.contains(BackupLayout.CATEGORY_SYSTEM)) {
                entries["settings_data.json"] = buildSettingsData().toByteArray(Charsets.UTF_8)
            }
        }
        // The index is built last, so its entries list covers every file added above. backup.json
        // itself is not in that list, because it is inserted only after buildIndex has read the
        // map.
        entries["backup.json"] = buildIndex(selectedPersonas, selection, entries).toByteArray(Charsets.UTF_8)

        // openOutputStream may return null, which reaches the error. use closes the zip and the
        // underlying stream even when a write throws.
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            ZipOutputStream(stream).use { zip ->
                entries.forEach { (name, bytes) ->
                    writeEntry(zip, name, bytes)
                }
            }
        } ?: error("无法写入备份文件。")

        // entries is the number of files in the archive, backup.json included.
        ExportResult(
            entries = entries.size,
            conversations = 0,
            messages = 0,
            memories = 0,
            lorebookEntries = 0,
            providers = if (selection.categories.contains(BackupLayout.CATEGORY_PROVIDER) || selection.categories.contains("token")) {
                // The provider count is queried again and follows the inclusion rule above, except
                // for the emptiness test. With no providers stored it is 0 either way.
                shared.providerConfigDao().listAll().size
            } else {
                0
            },
            tokenUsages = if (selection.categories.contains("token")) shared.tokenUsageDao().allOnce().size else 0,
        )
    }

    /**
     * Hands block a database for the persona: the hub's open instance for the active persona, or a
     * freshly built one for any other. Callers must not keep the database past block, because the
     * fresh instance is closed on return.
     */
    internal suspend fun <T> withPersonaDb(persona: Persona, block: suspend (PerchDatabase) -> T): T {
        // The active persona's database is the one the rest of the app already holds, so it is
        // passed through and not closed here.
        if (persona.id == PersonaStore.active.value.id) return block(hub.require())
        // The same migrations are registered, so an older persona file is upgraded on open before
        // block reads or writes it.
        val db = Room.databaseBuilder(context, PerchDatabase::class.java, persona.dbFile)
            .addMigrations(*PerchDatabase.MIGRATIONS)
            .build()
        // finally closes the built database even when block throws, so a failed import or export
        // does not leave the file open.
        return try { block(db) } finally { db.close() }
    }

    /**
     * Adds this persona's JSON files under personas/<id>/ and its portrait bytes under
     * images/portrait/<id>/ to entries, with one section per category. A category whose tables are
     * empty writes no file. The exception is operator_data.json, which is written whenever the
     * operator or portrait category is selected, even with an empty operator list.
     */
    internal suspend fun buildPersonaFiles(
        db: PerchDatabase,
        persona: Persona,
        selection: BackupSelection,
        entries: MutableMap<String, ByteArray>,
    ) {
        val prefix = "personas/${persona.id}/"
        if (selection.categories.contains("chat")) {
            // Conversations and messages are loaded in full. Messages are grouped once by
            // conversationId so each conversation looks up its own list instead of scanning all
            // messages. A message whose conversationId matches no conversation is not written.
            val conversations = db.conversationDao().allOnce()
            if (conversations.isNotEmpty()) {
                val messages = db.messageDao().allOnce()
                val byConversation = messages.groupBy { it.conversationId }
                entries["${prefix}chat_data.json"] = JSONObject().apply {
                put("conversations", JSONArray().apply {
                    conversations.forEach { c ->
                        put(JSONObject().apply {
                            put("id", c.id)
                            put("characterCardId", c.characterCardId)
                            put("createdAt", c.createdAt)
                            put("lastActiveAt", c.lastActiveAt)
                            put("operatorId", c.operatorId)
                            put("title", c.title)
                            put("unreadCount", c.unreadCount)
                            put("pinnedAt", c.pinnedAt)
                            put("hidden", c.hidden)
                            put("messages", JSONArray().apply {
                                // orEmpty gives an empty messages array for a conversation without
                                // messages, so importChatData still finds the key.
                                byConversation[c.id].orEmpty().forEach { m ->
                                    put(JSONObject().apply {
                                        put("id", m.id)
                                        put("role", m.role)
                                        put("content", m.content)
                                        put("createdAt", m.createdAt)
                                        put("status", m.status)
                                        put("promptTokens", m.promptTokens)
                                        put("completionTokens", m.completionTokens)
                                        put("totalTokens", m.totalTokens)
                                        put("sceneMode", m.sceneMode)
                                        put("isDeleted", m.isDeleted)
                                    })
                                }
                            })
                        })
                    }
                })
                }.toString().toByteArray(Charsets.UTF_8)
            }
        }
        if (selection.categories.contains("memory")) {
            val mems = db.memoryDao().allOnce()
            val statuses = db.statusDao().allOnce()
            val configs = db.memoryConfigDao().allOnce()
            val trusts = db.trustEventDao().allOnce()
            // The file is written when any of the four tables has rows, so a persona whose memory
            // tables hold only trust events still gets a memory_data.json.
            if (mems.isNotEmpty() || statuses.isNotEmpty() || configs.isNotEmpty() || trusts.isNotEmpty()) {
                val byCharacter = mems.groupBy { it.characterId }
                entries["${prefix}memory_data.json"] = JSONObject().apply {
                // Each character appears once: ids from memories, statuses and configs are
                // concatenated and deduplicated. For example, memories for A and B, a status for B
                // and a config for C yield characters A, B and C. Each one carries a status or
                // config object only where such a row exists.
                put("characters", JSONArray().apply {
                    (byCharacter.keys + statuses.map { it.characterId } + configs.map { it.characterId }).distinct().forEach { cid ->
                        put(JSONObject().apply {
                            put("characterId", cid)
                            // find takes the first row for the character. With no row the status
                            // key is omitted, and importMemoryData then leaves that character's
                            // stored status alone.
                            statuses.find { it.characterId == cid }?.let { s ->
                                put("status", JSONObject().apply {
                                    put("mood", s.mood)
                                    put("status", s.status)
                                    put("trust", s.trust)
                                })
                            }
                            configs.find { it.characterId == cid }?.let { mc ->
                                put("config", JSONObject().apply {
                                    put("shortTermTriggerRounds", mc.shortTermTriggerRounds)
                                    put("shortTermMaxCount", mc.shortTermMaxCount)
                                    put("midTermMaxCount", mc.midTermMaxCount)
                                    put("longTermMaxCount", mc.longTermMaxCount)
                                    put("historyCutoff", mc.historyCutoff)
                                })
                            }
                            put("memories", JSONArray().apply {
                                // Memory ids are not written. importMemoryData builds fresh
                                // MemoryEntity rows without an id from these fields.
                                byCharacter[cid].orEmpty().forEach { m ->
                                    put(JSONObject().apply {
                                        put("memoryType", m.memoryType)
                                        put("content", m.content)
                                        put("weight", m.weight)
                                        put("timestamp", m.timestamp)
                                    })
                                }
                            })
                            put("trustEvents", JSONArray().apply {
                                // Trust events are matched per character by scanning the whole
                                // list for each character id.
                                trusts.filter { it.characterId == cid }.forEach { te ->
                                    put(JSONObject().apply {
                                        put("delta", te.delta)
                                        put("fact", te.fact)
                                        put("createdAt", te.createdAt)
                                    })
                                }
                            })
                        })
                    }
                })
                }.toString().toByteArray(Charsets.UTF_8)
            }
        }
        if (selection.categories.contains("lore")) {
            val loreItems = db.loreEntryDao().allOnce()
            if (loreItems.isNotEmpty()) {
                entries["${prefix}lore_data.json"] = JSONObject().apply {
                put("entries", JSONArray().apply {
                    loreItems.forEach { e ->
                        put(JSONObject().apply {
                            put("id", e.id)
                            put("title", e.title)
                            put("keywords", e.keywords)
                            put("content", e.content)
                            put("position", e.position)
                            put("priority", e.priority)
                            put("enabled", e.enabled)
                            put("preventRecursion", e.preventRecursion)
                            put("isIpConstraint", e.isIpConstraint)
                            put("createdAt", e.createdAt)
                            put("operatorId", e.operatorId)
                        })
                    }
                })
                }.toString().toByteArray(Charsets.UTF_8)
            }
        }
        val portraits = db.operatorPortraitDao().allUploaded()
        val includePortraitFiles = selection.categories.contains("portrait")
        if (selection.categories.contains("operator") || includePortraitFiles) {
            // Only operators flagged userEdited or isCustom are exported. importOperatorData never
            // overwrites stored rows that carry neither flag.
            val ops = db.operatorDao().allOnce().filter { it.userEdited || it.isCustom }
            entries["${prefix}operator_data.json"] = JSONObject().apply {
                put("operators", JSONArray().apply {
                ops.forEach { o ->
                    put(JSONObject().apply {
                        put("entityId", o.entityId)
                        put("nameCn", o.nameCn)
                        put("packJson", o.packJson)
                        put("packJsonBackup", o.packJsonBackup)
                        put("selectedSkin", o.selectedSkin)
                        put("selectedAvatar", o.selectedAvatar)
                        put("selectedPortrait", o.selectedPortrait)
                        put("timeMode", o.timeMode)
                        put("customTime", o.customTime)
                        put("replyCount", o.replyCount)
                        put("replyCountWeight", o.replyCountWeight)
                        put("replyLengthLevel", o.replyLengthLevel)
                        put("replyLengthWeight", o.replyLengthWeight)
                        put("isCustom", o.isCustom)
                        put("updatedAt", o.updatedAt)
                    })
                }
            })
            }.toString().toByteArray(Charsets.UTF_8)
        }
        if (includePortraitFiles && portraits.isNotEmpty()) {
            entries["${prefix}portrait_data.json"] = JSONObject().apply {
                put("portraits", JSONArray().apply {
                portraits.forEach { p ->
                    put(JSONObject().apply {
                        put("id", p.id)
                        put("characterId", p.characterId)
                        put("label", p.label)
                        // Only the last path segment is stored. On import the path is rebuilt as
                        // local:operator_images/<persona>/<fileName>, so a portrait stored at
                        // local:operator_images/p1/a.png exports fileName a.png.
                        put("fileName", p.path.substringAfterLast('/'))
                        put("description", p.description)
                        put("createdAt", p.createdAt)
                        put("sortOrder", p.sortOrder)
                    })
                }
            })
            }.toString().toByteArray(Charsets.UTF_8)
            // The stored path's local: prefix is stripped and the remainder is resolved against
            // the image storage files directory. For example, local:operator_images/p1/a.png is
            // read from filesDir/operator_images/p1/a.png.
            portraits.forEach { p ->
                val file = File(imageStorage.filesDir, p.path.removePrefix("local:"))
                val bytes = imageStorage.read(file)
                val fileName = p.path.substringAfterLast('/')
                // When the file is missing, the name is blank or the name contains .., the bytes
                // are skipped but the metadata above still lists the portrait.
                if (bytes != null && fileName.isNotBlank() && !fileName.contains("..")) {
                    entries["images/portrait/${persona.id}/$fileName"] = bytes
                }
            }
        }
    }

    /**
     * Adds shared/custom_data.json and images/custom/<characterId>/<fileName> entries for the
     * global custom operator definitions. Nothing is written when there are no definitions, even
     * if custom portraits exist.
     */
    internal suspend fun buildCustomFiles(entries: MutableMap<String, ByteArray>) {
        val operators = customOperatorRepository.allDefinitions()
        if (operators.isEmpty()) return
        val root = JSONObject().apply {
            put("operators", JSONArray().apply {
                operators.forEach { operator ->
                    put(JSONObject().apply {
                        put("entityId", operator.entityId)
                        put("nameCn", operator.nameCn)
                        put("packJson", operator.packJson)
                        put("replyCount", operator.replyCount)
                        put("replyCountWeight", operator.replyCountWeight)
                        put("replyLengthLevel", operator.replyLengthLevel)
                        put("replyLengthWeight", operator.replyLengthWeight)
                        put("initialMood", operator.initialMood)
                        put("initialStatus", operator.initialStatus)
                        put("createdAt", operator.createdAt)
                        put("updatedAt", operator.updatedAt)
                    })
                }
            })
            // Portrait bytes are put into entries while the metadata array is being built. A
            // portrait whose file cannot be read keeps its metadata but gets no image entry, and
            // importCustomData skips such a portrait.
            put("portraits", JSONArray().apply {
                customOperatorRepository.allPortraits().forEach { portrait ->
                    customOperatorFiles.readByStoragePath(portrait.path)?.let { bytes ->
                        val fileName = portrait.path.substringAfterLast('/')
                        if (fileName.isNotBlank()) entries["images/custom/${portrait.characterId}/$fileName"] = bytes
                    }
                    put(JSONObject().apply {
                        put("characterId", portrait.characterId)
                        put("label", portrait.label)
                        put("fileName", portrait.path.substringAfterLast('/'))
                        put("description", portrait.description)
                        put("createdAt", portrait.createdAt)
                        put("sortOrder", portrait.sortOrder)
                    })
                }
            })
        }
        // This JSON is added after both arrays are built, so the image entries come before it in
        // the archive.
        entries["shared/custom_data.json"] = root.toString().toByteArray(Charsets.UTF_8)
    }

    // ====== provider_data.json（全局共享，不导出 apiKey）======
    internal suspend fun buildProviderData(): String {
        // Nullable columns get fixed fallbacks, so the file holds no JSON null for them. An unset
        // vendor becomes custom_openai, an unset protocol becomes OPENAI, the thinking flag
        // becomes false, and the numeric limits become 0.
        val items = shared.providerConfigDao().listAll().map { p ->
            JSONObject().apply {
                put("baseUrl", p.baseUrl)
                put("model", p.model)
                put("sortOrder", p.sortOrder)
                put("createdAt", p.createdAt)
                put("displayName", p.displayName ?: "")
                put("vendorId", p.vendorId ?: "custom_openai")
                put("protocol", p.protocol ?: "OPENAI")
                // thinkingEnabled is stored as a number. Any non-zero value, including 2, exports
                // as true, and importProviderData stores true back as 1.
                put("thinkingEnabled", (p.thinkingEnabled ?: 0) != 0)
                put("thinkingLevel", p.thinkingLevel ?: "")
                put("thinkingBudget", p.thinkingBudget ?: 0)
                put("maxOutputTokens", p.maxOutputTokens ?: 0)
            }
        }
        // The output has the shape {"providers": [...]}, the same shape importLegacy rebuilds from
        // the legacy settings file before calling importProviderData.
        return JSONObject().put("providers", JSONArray(items)).toString()
    }

    // ====== token_usage_data.json ======
    internal suspend fun buildTokenUsageData(): String {
        // Usage rows are exported without their id. importV3 compares rows with id set to 0 to
        // recognise rows that are already stored.
        val usages = shared.tokenUsageDao().allOnce().map { u ->
            JSONObject().apply {
                put("purpose", u.purpose)
                put("conversationId", u.conversationId)
                put("promptTokens", u.promptTokens)
                put("completionTokens", u.completionTokens)
                put("totalTokens", u.totalTokens)
                put("createdAt", u.createdAt)
            }
        }
        return JSONObject().put("usages", JSONArray(usages)).toString()
    }

    // ====== settings_data.json ======
    internal fun buildSettingsData(): String =
        JSONObject().apply {
            // Each value is read from the current SettingsStore state at export time. theme is
            // saved by enum name so importSettings can match it against ThemeMode.entries.
            put("theme", SettingsStore.theme.value.name)
            put("showReasoning", SettingsStore.showReasoning.value)
            put("extraScene", SettingsStore.extraScene.value)
            put("uiSound", SettingsStore.soundEnabled.value)
            put("updateChannel", SettingsStore.updateChannel.value)
            put("autoUpdate", SettingsStore.autoUpdate.value)
            put("iconStyle", SettingsStore.iconStyle.value)
            // exportSearchHistory returns text that is parsed into an object, so it nests as JSON
            // rather than as a quoted string. Text that does not parse becomes an empty object
            // instead of failing the export.
            val searchHistory = runCatching { JSONObject(SettingsStore.exportSearchHistory()) }
                .getOrElse { JSONObject() }
            put("searchHistory", searchHistory)
        }.toString()

    // ====== backup.json（索引）======
    internal fun buildIndex(
        personas: List<Persona>,
        selection: BackupSelection,
        entries: Map<String, ByteArray>,
    ): String =
        JSONObject().apply {
            // importV3 rejects any index whose version is not exactly 3, so this number and that
            // check must change together.
            put("version", 3)
            put("createdAt", System.currentTimeMillis())
            // complete is copied from the selection. importV3 does not read it back.
            put("complete", selection.complete)
            put("personas", JSONArray().apply {
                personas.forEach { persona ->
                    put(JSONObject().apply {
                        put("id", persona.id)
                        put("name", persona.name)
                        put("createdAt", persona.createdAt)
                        put("sortOrder", persona.sortOrder)
                    })
                }
            })
            put("categories", JSONArray(selection.categories.toList()))
            // Each listed file gets its byte size and lowercase hex SHA-256. importV3 recomputes
            // both and aborts the whole import on the first missing file or mismatch.
            put("entries", JSONArray().apply {
                entries.forEach { (name, bytes) ->
                    put(JSONObject().apply {
                        put("name", name)
                        put("size", bytes.size)
                        put("sha256", sha256(bytes))
                    })
                }
            })
        }.toString()

    /**
     * readZip loads the whole archive into memory before any data is written. The presence of
     * backup.json alone selects the v3 importer.
     */
    suspend fun import(uri: Uri): ImportResult = withContext(io) {
        val entries = readZip(uri)
        if (entries.containsKey("backup.json")) importV3(entries)
        else importLegacy(entries)
    }

    /**
     * Validation comes first. A malformed index, a version other than 3, or any indexed file that
     * is missing or differs in size or hash aborts the import before any persona, row or setting
     * is touched.
     */
    private suspend fun importV3(entries: MutableMap<String, ByteArray>): ImportResult {
        val index = try {
            JSONObject(entries.getValue("backup.json").toString(Charsets.UTF_8))
        } catch (e: Throwable) {
            error("备份索引不是合法 JSON。")
        }
        if (index.optInt("version", 0) != 3) error("不支持的备份版本。")
        // A missing entries array means nothing is checked, and items that are not objects are
        // skipped.
        val declared = index.optJSONArray("entries") ?: JSONArray()
        for (i in 0 until declared.length()) {
            val item = declared.optJSONObject(i) ?: continue
            val name = item.optString("name")
            val content = entries[name] ?: error("备份缺少文件：$name")
            // size defaults to -1 when absent, which never equals a real length, so an item
            // without a size fails verification.
            if (item.optInt("size", -1) != content.size || item.optString("sha256") != sha256(content)) {
                error("备份文件校验失败：$name")
            }
        }

        val personaArray = index.optJSONArray("personas") ?: JSONArray()
        var personasImported = 0
        var chatsImported = 0
        var memoriesImported = 0
        val importedConversations = mutableListOf<String>()
        for (i in 0 until personaArray.length()) {
            val item = personaArray.optJSONObject(i) ?: continue
            // Persona ids from the index are used as directory names and zip path segments. An id
            // that is blank or contains .., / or \ therefore skips that persona together with all
            // of its files.
            val id = item.optString("id").trim()
            if (!isSingleSegment(id)) continue
            // A blank name falls back to the id.
            val name = item.optString("name").ifBlank { id }
            // An existing persona with the same id is reused, and the backup is merged into its
            // database. Otherwise a new persona is added, and its directories are created before
            // its database is opened.
            val persona = PersonaStore.all.value.find { it.id == id }
                ?: PersonaStore.add(id, name).also { personaStorage.ensureDirs(it) }
            personasImported += 1
            // Each file is parsed only if it is present. A persona listed in the index with no
            // files still counts as imported.
            withPersonaDb(persona) { database ->
                database.withTransaction {
                    // All five files for this persona are imported inside one transaction. A parse
                    // or insert failure in any of them rolls back this persona's rows and ends the
                    // import, while personas finished earlier in the loop keep theirs.
                    val prefix = "personas/$id/"
                    entries["${prefix}chat_data.json"]?.let {
                        val ids = importChatData(database, JSONObject(it.toString(Charsets.UTF_8)))
                        importedConversations += ids
                        chatsImported += ids.size
                    }
                    entries["${prefix}memory_data.json"]?.let {
                        memoriesImported += importMemoryData(database, JSONObject(it.toString(Charsets.UTF_8)))
                    }
                    entries["${prefix}lore_data.json"]?.let { importLoreData(database, JSONObject(it.toString(Charsets.UTF_8))) }
                    entries["${prefix}operator_data.json"]?.let { importOperatorData(database, JSONObject(it.toString(Charsets.UTF_8))) }
                    entries["${prefix}portrait_data.json"]?.let { importPortraitMeta(database, id, JSONObject(it.toString(Charsets.UTF_8))) }
                }
                // 立绘原始字节写回该人格的立绘目录（与上传时同一位置）。
                entries.filterKeys { it.startsWith("images/portrait/$id/") }.forEach { (path, bytes) ->
                    val fileName = path.substringAfterLast('/')
                    // Only the final path segment is kept and checked, so images/portrait/p1/a.png
                    // is written to operator_images/p1/a.png, the path importPortraitMeta stores.
                    // The bytes are written after the transaction commits, including for portraits
                    // whose metadata was skipped because the id already existed.
                    if (isSingleSegment(fileName)) imageStorage.write(File(imageStorage.filesDir, "operator_images/$id/$fileName"), bytes)
                }
            }
        }
        // Token usages for the conversations imported in this run are deleted before the file's
        // rows are inserted, and rows identical to ones already stored are skipped, so
        // re-importing the same backup does not double-count them. Usages for other
        // conversations are never deleted.
        if (entries.containsKey("shared/token_usage_data.json")) {
            // distinct drops an id listed twice. When no conversation was inserted in this run,
            // nothing is deleted.
            val conversationIds = importedConversations.distinct()
            if (conversationIds.isNotEmpty()) shared.tokenUsageDao().deleteForConversations(conversationIds)
            // Rows compare without their generated id, which a new row does not have yet.
            val existingUsages = shared.tokenUsageDao().allOnce().map { it.copy(id = 0) }.toHashSet()
            // The stored rows are loaded before this file is parsed, so the comparison set holds
            // nothing from the file itself, and two identical rows inside the file are both
            // inserted.
            val tokenData = JSONObject(entries.getValue("shared/token_usage_data.json").toString(Charsets.UTF_8))
            val usages = tokenData.optJSONArray("usages") ?: JSONArray()
            for (i in 0 until usages.length()) {
                val item = usages.optJSONObject(i) ?: continue
                // Missing fields take defaults: purpose chat, token counts 0 and createdAt 0. A
                // blank conversationId becomes null, so such rows can match stored rows that have
                // no conversation.
                val usage = TokenUsageEntity(
                    purpose = item.optString("purpose", "chat"),
                    conversationId = item.optString("conversationId").takeIf { it.isNotBlank() },
                    promptTokens = item.optInt("promptTokens", 0),
                    completionTokens = item.optInt("completionTokens", 0),
                    totalTokens = item.optInt("totalTokens", 0),
                    createdAt = item.optLong("createdAt"),
                )
                // Membership uses TokenUsageEntity equality, so a row is skipped only when every
                // field matches a stored row. A usage for a conversation whose rows were deleted
                // above is no longer in the set and is inserted again.
                if (usage !in existingUsages) shared.tokenUsageDao().insert(usage)
            }
        }
        // Shared files follow the personas in a fixed order: providers, custom operators, then
        // settings. A failure at this stage leaves the persona data already committed.
        var providersImported = false
        entries["shared/provider_data.json"]?.let {
            providersImported = importProviderData(JSONObject(it.toString(Charsets.UTF_8)))
        }
        var customOperators = 0
        var customPortraits = 0
        // The full entries map is passed so the portrait metadata can find its images/custom/
        // bytes.
        entries["shared/custom_data.json"]?.let {
            val result = importCustomData(JSONObject(it.toString(Charsets.UTF_8)), entries)
            customOperators = result.first
            customPortraits = result.second
        }
        var settingsImported = false
        // settingsImported only records that the file was present. importSettings applies just the
        // keys the file contains.
        entries["settings_data.json"]?.let {
            importSettings(JSONObject(it.toString(Charsets.UTF_8)))
            settingsImported = true
        }
        // refreshRuntime runs once, after all shared files, and only when at least one provider
        // row was inserted.
        if (providersImported) providerRepository.refreshRuntime()
        return ImportResult(
            personasImported,
            chatsImported,
            memoriesImported,
            settingsImported,
            providersImported,
            customOperators,
            customPortraits,
        )
    }

    /**
     * Inserts conversations that are not stored yet, together with their messages, and returns the
     * ids it inserted. importV3 uses these ids to replace token usage. A conversation whose id is
     * already stored is skipped along with all its messages, so importing the same backup a second
     * time adds nothing.
     */
    internal suspend fun importChatData(db: PerchDatabase, data: JSONObject): List<String> {
        val conversations = data.optJSONArray("conversations") ?: return emptyList()
        val ids = mutableListOf<String>()
        db.withTransaction {
            for (i in 0 until conversations.length()) {
                val c = conversations.optJSONObject(i) ?: continue
                val id = c.optString("id")
                // The existing-id check runs before upsert, so this loop never replaces a stored
                // conversation.
                if (id.isBlank() || db.conversationDao().byId(id) != null) continue
                ids += id

                // Missing fields get defaults: the default character card, the current time for
                // both timestamps, an empty title and zero unread. A missing or null pinnedAt
                // becomes 0.
                db.conversationDao().upsert(
                    ConversationEntity(
                        id = id,
                        characterCardId = c.optString("characterCardId").ifBlank { Characters.DEFAULT_ID },
                        createdAt = c.optLong("createdAt", System.currentTimeMillis()),
                        lastActiveAt = c.optLong("lastActiveAt", System.currentTimeMillis()),
                        operatorId = c.optStringOrNull("operatorId"),
                        title = c.optString("title", ""),
                        unreadCount = c.optInt("unreadCount", 0),
                        pinnedAt = if (c.has("pinnedAt") && !c.isNull("pinnedAt")) c.optLong("pinnedAt") else 0L,
                        hidden = c.optBoolean("hidden", false),
                    ),
                )

                // A conversation without a messages array is still inserted. continue skips only
                // the message step.
                val messages = c.optJSONArray("messages") ?: continue
                val list = mutableListOf<MessageEntity>()
                for (k in 0 until messages.length()) {
                    val m = messages.optJSONObject(k) ?: continue
                    // Message ids are kept from the file, but conversationId is always the id of
                    // the conversation just inserted, whatever the message object says. status
                    // defaults to MessageStatus.COMPLETE and sceneMode to Scenes.NORMAL.
                    list += MessageEntity(
                        id = m.optString("id"),
                        conversationId = id,
                        role = m.optString("role", "assistant"),
                        content = m.optString("content", ""),
                        createdAt = m.optLong("createdAt", System.currentTimeMillis()),
                        status = m.optString("status", MessageStatus.COMPLETE),
                        promptTokens = m.optInt("promptTokens", 0),
                        completionTokens = m.optInt("completionTokens", 0),
                        totalTokens = m.optInt("totalTokens", 0),
                        sceneMode = m.optString("sceneMode", Scenes.NORMAL),
                        isDeleted = m.optBoolean("isDeleted", false),
                    )
                }
                // All messages of one conversation go into the database in a single batch call.
                if (list.isNotEmpty()) db.messageDao().insertAll(list)
            }
        }
        return ids
    }

    /**
     * Restores statuses, memory configs, memories and trust events per character. It returns the
     * number of character objects with a non-blank id, not the number of memories.
     */
    internal suspend fun importMemoryData(db: PerchDatabase, data: JSONObject): Int {
        val chars = data.optJSONArray("characters") ?: return 0
        var count = 0
        db.withTransaction {
            for (i in 0 until chars.length()) {
                val c = chars.optJSONObject(i) ?: continue
                val cid = c.optString("characterId")
                if (cid.isBlank()) continue
                // count grows before any row is written, so a character object with no status,
                // config or memories still adds 1.
                count++

                c.optJSONObject("status")?.let { s ->
                    db.statusDao().upsert(
                        StatusEntity(
                            characterId = cid,
                            mood = s.optString("mood", ""),
                            status = s.optString("status", ""),
                            trust = s.optInt("trust", 0),
                        ),
                    )
                }

                // Status (above) and config go through upsert for the character id, while the
                // memories and trust events below are inserted as new rows without ids. Missing
                // config fields default to 10, 15, 10 and 20, with a historyCutoff of 0.
                c.optJSONObject("config")?.let { mc ->
                    db.memoryConfigDao().upsert(
                        MemoryConfigEntity(
                            characterId = cid,
                            shortTermTriggerRounds = mc.optInt("shortTermTriggerRounds", 10),
                            shortTermMaxCount = mc.optInt("shortTermMaxCount", 15),
                            midTermMaxCount = mc.optInt("midTermMaxCount", 10),
                            longTermMaxCount = mc.optInt("longTermMaxCount", 20),
                            historyCutoff = mc.optLong("historyCutoff", 0L),
                        ),
                    )
                }

                // This continue also skips the trust events of a character that has no memories
                // array. Export writes both arrays for every character, so files it produces are
                // unaffected.
                val mems = c.optJSONArray("memories") ?: continue
                val list = mutableListOf<MemoryEntity>()
                for (k in 0 until mems.length()) {
                    val m = mems.optJSONObject(k) ?: continue
                    // memoryType defaults to MemoryType.SHORT, weight to 2 and timestamp to 0 for
                    // entries that omit them.
                    list += MemoryEntity(
                        characterId = cid,
                        memoryType = m.optString("memoryType", MemoryType.SHORT),
                        content = m.optString("content", ""),
                        weight = m.optInt("weight", 2),
                        timestamp = m.optLong("timestamp", 0L),
                    )
                }
                if (list.isNotEmpty()) db.memoryDao().insertAll(list)

                val tes = c.optJSONArray("trustEvents") ?: continue
                val tlist = mutableListOf<TrustEventEntity>()
                for (k in 0 until tes.length()) {
                    val t = tes.optJSONObject(k) ?: continue
                    tlist += TrustEventEntity(
                        characterId = cid,
                        delta = t.optInt("delta", 0),
                        fact = t.optString("fact", ""),
                        createdAt = t.optLong("createdAt", 0L),
                    )
                }
                if (tlist.isNotEmpty()) db.trustEventDao().insertAll(tlist)
            }
        }
        return count
    }

    /**
     * Adds lore entries whose id is not stored yet. Entries with a blank or existing id are
     * skipped, so an import never changes an existing entry.
     */
    internal suspend fun importLoreData(db: PerchDatabase, data: JSONObject) {
        val items = data.optJSONArray("entries") ?: return
        db.withTransaction {
            for (i in 0 until items.length()) {
                val e = items.optJSONObject(i) ?: continue
                val id = e.optString("id")
                if (id.isBlank() || db.loreEntryDao().byId(id) != null) continue
                // Defaults for missing fields are position LorePosition.PREFIX, priority 500,
                // enabled true, both flags false, createdAt now and no operator.
                db.loreEntryDao().upsert(
                    LoreEntryEntity(
                        id = id,
                        title = e.optString("title", ""),
                        keywords = e.optString("keywords", ""),
                        content = e.optString("content", ""),
                        position = e.optString("position", LorePosition.PREFIX),
                        priority = e.optInt("priority", 500),
                        enabled = e.optBoolean("enabled", true),
                        preventRecursion = e.optBoolean("preventRecursion", false),
                        isIpConstraint = e.optBoolean("isIpConstraint", false),
                        createdAt = e.optLong("createdAt", System.currentTimeMillis()),
                        operatorId = e.optStringOrNull("operatorId"),
                    ),
                )
            }
        }
    }

    /**
     * Restores operator overrides and custom operators from operator_data.json. A row is created
     * when no operator with that entityId exists, and replaced when the stored one is userEdited
     * or isCustom. A stored operator with neither flag is left untouched.
     */
    internal suspend fun importOperatorData(db: PerchDatabase, data: JSONObject) {
        val operators = data.optJSONArray("operators") ?: return
        db.withTransaction {
            for (i in 0 until operators.length()) {
                val o = operators.optJSONObject(i) ?: continue
                val entityId = o.optString("entityId").trim()
                if (entityId.isEmpty()) continue
                val existing = db.operatorDao().byId(entityId)
                if (existing != null && !existing.userEdited && !existing.isCustom) {
                    continue
                }
                // Columns the backup does not carry (English name, race, class, branch, faction,
                // avatar and image paths) are kept from the stored row, or left empty for a new
                // one. A new row is marked userEdited. Everything else comes from the file: reply
                // count and length level default to 3, and the weights default to 0.
                db.operatorDao().upsert(
                    OperatorEntity(
                        entityId = entityId,
                        nameCn = o.optString("nameCn", ""),
                        nameEn = existing?.nameEn ?: "",
                        race = existing?.race ?: "",
                        operatorClass = existing?.operatorClass ?: "",
                        branch = existing?.branch ?: "",
                        faction = existing?.faction ?: "",
                        avatarPath = existing?.avatarPath,
                        imagePaths = existing?.imagePaths ?: "[]",
                        skinImages = existing?.skinImages,
                        avatarPaths = existing?.avatarPaths,
                        userEdited = existing?.userEdited ?: true,
                        packJson = o.optString("packJson", ""),
                        packJsonBackup = o.optString("packJsonBackup", ""),
                        selectedSkin = o.optStringOrNull("selectedSkin"),
                        selectedAvatar = o.optStringOrNull("selectedAvatar"),
                        selectedPortrait = o.optStringOrNull("selectedPortrait"),
                        timeMode = o.optString("timeMode", TimeMode.SYSTEM),
                        customTime = o.optStringOrNull("customTime"),
                        replyCount = o.optInt("replyCount", 3),
                        replyCountWeight = o.optDouble("replyCountWeight", 0.0).toFloat(),
                        replyLengthLevel = o.optInt("replyLengthLevel", 3),
                        replyLengthWeight = o.optDouble("replyLengthWeight", 0.0).toFloat(),
                        isCustom = o.optBoolean("isCustom", false),
                        updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                    ),
                )
            }
        }
    }

    /**
     * Adds portrait rows for uploaded images whose id is not stored yet. The stored path points at
     * operator_images/<personaId>/<fileName> under the image files directory, where importV3
     * writes the bytes. For example, persona p1 with a.png gives local:operator_images/p1/a.png.
     */
    internal suspend fun importPortraitMeta(db: PerchDatabase, personaId: String, data: JSONObject) {
        val portraits = data.optJSONArray("portraits") ?: return
        db.withTransaction {
            for (i in 0 until portraits.length()) {
                val p = portraits.optJSONObject(i) ?: continue
                val id = p.optString("id")
                if (id.isBlank() || db.operatorPortraitDao().byId(id) != null) continue

                val fileName = p.optString("fileName").trim()
                // 只接受单层文件名，避免路径穿越
                if (
                    fileName.isBlank() ||
                    fileName.contains("..") ||
                    fileName.any { it == '/' || it == '\\' }
                ) {
                    continue
                }
                // Every restored row gets source upload. characterId is taken from the file as is,
                // possibly blank.
                db.operatorPortraitDao().upsert(
                    OperatorPortraitEntity(
                        id = id,
                        characterId = p.optString("characterId"),
                        label = p.optString("label", ""),
                        path = "local:operator_images/$personaId/$fileName",
                        description = p.optString("description", ""),
                        source = "upload",
                        createdAt = p.optLong("createdAt", System.currentTimeMillis()),
                        sortOrder = p.optInt("sortOrder", 0),
                    ),
                )
            }
        }
    }

    /**
     * Adds provider configs that are not stored yet and returns whether at least one was added.
     * Duplicates are detected on trimmed baseUrl plus model, compared against the rows present
     * before the loop, so two identical providers within one file are both added.
     */
    private suspend fun importProviderData(data: JSONObject): Boolean {
        val items = data.optJSONArray("providers") ?: return false
        val existing = shared.providerConfigDao().listAll()
        // New rows continue after the highest stored sortOrder. With orders 0 through 4 stored,
        // the first imported provider gets 5 and the next gets 6. With none stored, numbering
        // starts at 0.
        var nextSortOrder = (existing.maxOfOrNull { it.sortOrder } ?: -1) + 1
        var imported = false
        for (i in 0 until items.length()) {
            val p = items.optJSONObject(i) ?: continue
            val baseUrl = p.optString("baseUrl").trim()
            val model = p.optString("model").trim()
            if (baseUrl.isEmpty() || model.isEmpty()) continue
            if (existing.any { it.baseUrl == baseUrl && it.model == model }) continue // 同 baseUrl+model 已存在则跳过
            // vendorId / protocol 校验：未知 vendorId 回退为 custom_openai；未知 protocol 回退 OPENAI
            val vendorId = ProviderCatalog.byId(p.optString("vendorId")).id
                .let { if (it == p.optString("vendorId")) it else "custom_openai" }
            // For vendorId, the id of whatever entry byId returns is compared with the raw value,
            // and any difference yields custom_openai. Protocol accepts exactly OPENAI or
            // ANTHROPIC, case-sensitively, and falls back to OPENAI otherwise.
            val protocol = p.optString("protocol")
                .let { if (it == "OPENAI" || it == "ANTHROPIC") it else "OPENAI" }
            // Each imported provider gets a new random UUID as its id. Because the backup carries
            // no apiKey, that value cannot be restored from the file.
            shared.providerConfigDao().upsert(
                ProviderConfigEntity(
                    UUID.randomUUID().toString(),
                    baseUrl,
                    model,
                    null,
                    null,
                    nextSortOrder++,
                    p.optLong("createdAt", System.currentTimeMillis()),
                    p.optString("displayName", ""),
                    vendorId,
                    protocol,
                    if (p.optBoolean("thinkingEnabled", false)) 1 else 0,
                    p.optString("thinkingLevel"),
                    p.optInt("thinkingBudget", 0),
                    p.optInt("maxOutputTokens", 0),
                ),
            )
            imported = true
        }
        return imported
    }

    /**
     * Imports the global custom operator definitions and their portraits from custom_data.json. It
     * returns a pair whose first value counts definitions the repository accepted and whose second
     * counts definitions that were skipped.
     */
    private suspend fun importCustomData(data: JSONObject, entries: Map<String, ByteArray>): Pair<Int, Int> {
        var importedOperators = 0
        var skippedOperators = 0
        val operators = data.optJSONArray("operators") ?: JSONArray()
        for (i in 0 until operators.length()) {
            val item = operators.optJSONObject(i) ?: continue
            val entityId = item.optString("entityId").trim()
            val packJson = item.optString("packJson")
            // A definition is skipped without calling the repository when its entityId is blank or
            // its packJson does not parse.
            if (entityId.isEmpty() || OperatorPackParser.parse(packJson) == null) {
                skippedOperators += 1
                continue
            }
            // Numeric settings are clamped before storing: reply count to 1..16, length level to
            // 0..7 and both weights to 0..1. For example, replyCount 20 becomes 16, and a weight
            // of 1.5 becomes 1.0.
            val entity = CustomOperatorEntity(
                entityId,
                item.optString("nameCn"),
                packJson,
                "",
                item.optInt("replyCount", 3).coerceIn(1, 16),
                item.optDouble("replyCountWeight", 0.0).toFloat().coerceIn(0f, 1f),
                item.optInt("replyLengthLevel", 3).coerceIn(0, 7),
                item.optDouble("replyLengthWeight", 0.0).toFloat().coerceIn(0f, 1f),
                item.optString("initialMood"),
                item.optString("initialStatus"),
                item.optLong("createdAt", System.currentTimeMillis()),
                item.optLong("updatedAt", System.currentTimeMillis()),
            )
            // A false result from importDefinition counts the definition as skipped.
            if (customOperatorRepository.importDefinition(entity, null)) importedOperators += 1 else skippedOperators += 1
        }
        val portraits = data.optJSONArray("portraits") ?: JSONArray()
        for (i in 0 until portraits.length()) {
            val item = portraits.optJSONObject(i) ?: continue
            val characterId = item.optString("characterId").trim()
            val fileName = item.optString("fileName").trim()
            // Both parts must be single segments because they form the zip entry name and are
            // passed to the repository as storage names. A portrait whose image bytes are absent
            // from the archive is skipped.
            if (!isSingleSegment(characterId) || !isSingleSegment(fileName)) continue
            val bytes = entries["images/custom/$characterId/$fileName"] ?: continue
            customOperatorRepository.importPortrait(
                characterId,
                fileName,
                bytes,
                item.optString("label"),
                item.optString("description"),
                item.optLong("createdAt"),
                item.optInt("sortOrder", 0),
            )
        }
        // Runs once after all definitions and portraits have been handled, whether or not anything
        // was imported.
        customOperatorRepository.syncActivePortraits()
        return importedOperators to skippedOperators
    }

    // ====== settings_data.json ======
    private fun importSettings(data: JSONObject) {
        // Only settings present in the file are applied: blank strings and absent boolean keys
        // leave the current value unchanged. An unknown theme name is ignored instead of failing.
        data.optString("theme").takeIf { it.isNotBlank() }?.let { raw ->
            ThemeMode.entries.find { it.name == raw }?.let { SettingsStore.setTheme(it) }
        }
        if (data.has("showReasoning")) SettingsStore.setShowReasoning(data.optBoolean("showReasoning"))
        if (data.has("extraScene")) SettingsStore.setExtraScene(data.optBoolean("extraScene"))
        if (data.has("uiSound")) SettingsStore.setSoundEnabled(data.optBoolean("uiSound"))
        data.optString("updateChannel").takeIf { it.isNotBlank() }?.let { SettingsStore.setUpdateChannel(it) }
        if (data.has("autoUpdate")) SettingsStore.setAutoUpdate(data.optBoolean("autoUpdate"))
        data.optString("iconStyle").takeIf { it.isNotBlank() }?.let { SettingsStore.setIconStyle(it) }
        // Search history is handed back as the JSON text form that export produced.
        data.optJSONObject("searchHistory")?.let { SettingsStore.importSearchHistory(it.toString()) }
    }

    // ====== 跨版本兼容：旧 zip（chat_data.json 直接在根目录，无 personas/ 子目录）======
    private suspend fun importLegacy(entries: MutableMap<String, ByteArray>): ImportResult {
        // Legacy archives have no persona layer and no index, so all data goes into the active
        // persona's database without hash checks. The persona count in the result is fixed at 1.
        val db = hub.require()
        var conversations = 0
        var memories = 0
        var providersImported = false
        var settingsImported = false
        var customOperators = 0
        var customPortraits = 0
        // Uses the same importers as v3, so conversations that are already stored are skipped here
        // too, and the memory count is a number of characters.
        entries["chat_data.json"]?.let {
            val ids = importChatData(db, JSONObject(it.toString(Charsets.UTF_8)))
            conversations = ids.size
        }
        entries["memory_data.json"]?.let {
            memories = importMemoryData(db, JSONObject(it.toString(Charsets.UTF_8)))
        }
        // The legacy settings file is named setting_data.json and wraps preferences and providers
        // in one object.
        entries["setting_data.json"]?.let {
            val wrapped = JSONObject(it.toString(Charsets.UTF_8))
            // The elvis branch runs only when preferences is missing. It calls importSettings with
            // an empty object, which changes no setting.
            wrapped.optJSONObject("preferences")?.let { prefs -> importSettings(prefs) } ?: importSettings(JSONObject())
            // The providers array is rewrapped into the {"providers": [...]} shape that
            // importProviderData reads.
            wrapped.optJSONArray("providers")?.let { arr ->
                val synthetic = JSONObject().put("providers", arr)
                providersImported = importProviderData(synthetic)
            }
            settingsImported = true
        }
        // Legacy custom_data.json sits at the archive root, but its portrait images are still
        // looked up under images/custom/ in the same entries map.
        entries["custom_data.json"]?.let {
            val result = importCustomData(JSONObject(it.toString(Charsets.UTF_8)), entries)
            customOperators = result.first
            customPortraits = result.second
        }
        if (providersImported) providerRepository.refreshRuntime()
        return ImportResult(
            1,
            conversations,
            memories,
            settingsImported,
            providersImported,
            customOperators,
            customPortraits,
        )
    }

    // ====== 工具 ======

    private fun readZip(uri: Uri): MutableMap<String, ByteArray> {
        // Entries are keyed by their name inside the archive. A later file with the same name
        // replaces the earlier bytes.
        val out = linkedMapOf<String, ByteArray>()
        var totalBytes = 0L
        // openInputStream can return null, which becomes an error before anything is read.
        val input = context.contentResolver.openInputStream(uri) ?: error("无法读取备份文件。")
        input.use { raw ->
            ZipInputStream(raw).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Directory entries carry no data and do not count toward the entry limit.
                    if (entry.isDirectory) {
                        zip.closeEntry()
                        continue
                    }
                    // The count is checked before reading, so at most MAX_BACKUP_ENTRIES distinct
                    // file names are accepted, and the next file fails the import.
                    if (out.size >= MAX_BACKUP_ENTRIES) error("备份文件条目过多，已拒绝导入。")
                    val remaining = MAX_BACKUP_BYTES - totalBytes
                    if (remaining <= 0L) error("备份文件过大，已拒绝导入。")
                    // Each entry is capped by the smaller of the per-entry limit and what is left
                    // of the total. For example, after 200 MiB have been read an entry may hold at
                    // most 56 MiB. Once 256 MiB are used, the next file fails at the remaining
                    // check.
                    val bytes = zip.readLimited(minOf(remaining, MAX_ENTRY_BYTES))
                    totalBytes += bytes.size
                    out[entry.name] = bytes
                    zip.closeEntry()
                }
            }
        }
        return out
    }

    /**
     * Reads the stream to its end and fails once more than limit bytes arrive; exactly limit bytes
     * are allowed. On a ZipInputStream the end is the end of the current entry, so readZip calls
     * this once per entry.
     */
    private fun InputStream.readLimited(limit: Long): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        var remaining = limit
        while (true) {
            val read = read(chunk)
            if (read < 0) break
            remaining -= read
            // The check runs after each chunk. With a limit of 100 and a 120-byte entry, remaining
            // drops to -20 after the first read and the import fails.
            if (remaining < 0) error("备份文件过大，已拒绝导入。")
            buffer.write(chunk, 0, read)
        }
        return buffer.toByteArray()
    }

    /**
     * Writes one file entry using the zip stream's current compression settings. The name is used
     * exactly as given, so callers pass paths separated by forward slashes.
     */
    internal fun writeEntry(zip: ZipOutputStream, name: String, bytes: ByteArray) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(bytes)
        zip.closeEntry()
    }

    /**
     * Produces lowercase hexadecimal with two characters per byte, 64 characters in all. The index
     * stores this same form, and importV3 compares the strings exactly.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * True only for a non-blank name with no .. anywhere and no forward or back slash. For
     * example, a.png passes, while ../a.png, dir/a.png and a..png fail.
     */
    private fun isSingleSegment(name: String): Boolean =
        name.isNotBlank() && !name.contains("..") && name.none { it == '/' || it == '\\' }

    /**
     * Treats an absent key, a JSON null and a blank string alike as null. optString returns the
     * text null for a JSON null value, hence the second test.
     */
    internal fun JSONObject.optStringOrNull(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Returns null for an absent or JSON-null key, so a missing value can be told apart from a
     * stored 0.
     */
    internal fun JSONObject.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null

    /**
     * Restores operator rows from a bare JSON array. Unlike the JSONObject overload, a row is
     * written only when its packJson parses, and the name, race, class, branch and faction are
     * taken from the parsed pack. Any stored row with that entityId is replaced and marked
     * userEdited, whatever its flags were.
     */
    private suspend fun importOperatorData(db: PerchDatabase, rows: JSONArray) {
        
        for (j in 0 until rows.length()) {
            val o = rows.optJSONObject(j) ?: continue
            val entityId = o.optString("entityId").trim()
            if (entityId.isEmpty()) continue
            val packJson = o.optString("packJson")
            val pack = OperatorPackParser.parse(packJson) ?: continue
            val existing = db.operatorDao().byId(entityId)
            // A new operator starts from the pack's identity fields, with the entityId as
            // avatarPath and an empty encoded image list. An existing row keeps its other columns
            // through the copy below.
            val base = existing ?: OperatorEntity(
                entityId = entityId,
                nameCn = pack.nameCn,
                avatarPath = entityId,
                race = pack.race,
                operatorClass = pack.operatorClass,
                branch = pack.branch,
                faction = pack.faction,
                nameEn = "",
                imagePaths = OperatorPackParser.encodeImages(emptyList()),
                packJson = packJson,
                userEdited = true,
                updatedAt = o.optLong("updatedAt"),
                isCustom = o.optBoolean("isCustom", false),
            )
            // Reply count and length level are clamped to 1..16 and 0..7. When the key is missing,
            // isCustom falls back to the stored value, or to false for a new row.
            db.operatorDao().upsert(
                base.copy(
                    nameCn = pack.nameCn,
                    race = pack.race,
                    operatorClass = pack.operatorClass,
                    branch = pack.branch,
                    faction = pack.faction,
                    packJson = packJson,
                    userEdited = true,
                    updatedAt = o.optLong("updatedAt"),
                    packJsonBackup = o.optStringOrNull("packJsonBackup"),
                    selectedSkin = o.optStringOrNull("selectedSkin"),
                    selectedAvatar = o.optStringOrNull("selectedAvatar"),
                    timeMode = o.optStringOrNull("timeMode"),
                    customTime = o.optStringOrNull("customTime"),
                    replyCount = o.optInt("replyCount", 3).coerceIn(1, 16),
                    replyCountWeight = o.optDouble("replyCountWeight", 0.0).toFloat(),
                    replyLengthLevel = o.optInt("replyLengthLevel", 3).coerceIn(0, 7),
                    replyLengthWeight = o.optDouble("replyLengthWeight", 0.0).toFloat(),
                    isCustom = o.optBoolean("isCustom", if (existing != null) existing.isCustom else false),
                    selectedPortrait = o.optStringOrNull("selectedPortrait"),
                ),
            )
        }
    
    }

    /**
     * Array form of portrait metadata import. It requires a non-blank id, characterId and
     * fileName, rejects names containing .. or a forward slash, and gives a blank label a fixed
     * default. Rows are upserted without first checking for an existing id.
     */
    private suspend fun importPortraitMeta(db: PerchDatabase, personaId: String, rows: JSONArray) {
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            val characterId = o.optString("characterId").trim()
            val fileName = o.optString("fileName").trim()
            if (id.isEmpty() || characterId.isEmpty() || fileName.isEmpty()) continue
            if (fileName.contains("..") || fileName.contains('/')) continue
            db.operatorPortraitDao().upsert(
                OperatorPortraitEntity(
                    id = id,
                    characterId = characterId,
                    label = o.optString("label").ifBlank { "立绘" },
                    path = "local:operator_images/$personaId/$fileName",
                    description = o.optString("description"),
                    source = "upload",
                    createdAt = o.optLong("createdAt"),
                    sortOrder = o.optInt("sortOrder", 0),
                ),
            )
        }
    
    }

    /** Imports one persona's data files and portrait images from the backup entries into the database and image directory. */
    private suspend fun importV3(
            database: PerchDatabase,
            persona: Persona,
            entries: Map<String, ByteArray>,
            importedConversationIds: MutableList<String>,
            chatCount: Ref.IntRef,
            memoryCount: Ref.IntRef,
        ) {
        // Per-persona variant that reports its counts through the two IntRef holders and appends
        // inserted conversation ids to the caller's list. Files are applied in a fixed order:
        // chat, memory, lore, operators, then portrait images, then portrait metadata. Lore and
        // the operator file add to neither count.
        val personaId = persona.id
        val prefix = "personas/$personaId/"

        entries["${prefix}chat_data.json"]?.let { bytes ->
            val json = JSONObject(bytes.toString(Charsets.UTF_8))
            val conversationIds = importChatData(database, json)
            importedConversationIds.addAll(conversationIds)
            chatCount.element += conversationIds.size
        }

        entries["${prefix}memory_data.json"]?.let { bytes ->
            memoryCount.element += importMemoryData(database, JSONObject(bytes.toString(Charsets.UTF_8)))
        }

        entries["${prefix}lore_data.json"]?.let { bytes ->
            importLoreData(database, JSONObject(bytes.toString(Charsets.UTF_8)))
        }

        entries["${prefix}operator_data.json"]?.let { bytes ->
            importOperatorData(database, JSONObject(bytes.toString(Charsets.UTF_8)))
        }

        // Portrait binary files
        val portraitPrefix = "images/portrait/$personaId/"
        // Image bytes are written before the metadata. Only the segment after the last slash is
        // used, and a name that is blank or contains .. is skipped.
        entries.entries.filter { it.key.startsWith(portraitPrefix) }.forEach { (path, bytes) ->
            val fileName = path.substringAfterLast('/')
            if (fileName.isBlank() || fileName.contains("..")) return@forEach
            imageStorage.write(File(imageStorage.filesDir, "operator_images/$personaId/$fileName"), bytes)
        }

        // Portrait metadata
        if (entries.keys.any { it.startsWith("images/portrait/$personaId/") }) {
            // Portrait metadata is imported only when at least one image entry for this persona
            // exists in the archive.
            entries["${prefix}portrait_data.json"]?.let { bytes ->
                importPortraitMeta(database, personaId, JSONObject(bytes.toString(Charsets.UTF_8)))
            }
        }
    
    }

    /**
     * Limits enforced by readZip while loading an archive: at most 512 file entries, 64 MiB
     * (67,108,864 bytes) for any one entry, and 256 MiB (268,435,456 bytes) in total.
     */
    private companion object {
        const val MAX_BACKUP_ENTRIES = 512
        const val MAX_ENTRY_BYTES = 64L * 1024 * 1024
        const val MAX_BACKUP_BYTES = 256L * 1024 * 1024
    }
}
