/*
 * Keeps the process-wide persona list and the active persona as StateFlows. init loads them once
 * from private SharedPreferences, and each change is written back as a JSON array plus the active
 * ID. Until init runs, prefs is null, so add, rename, remove and setActive only change memory.
 * Reads use the flow values directly. On load, legacy default entries are rewritten to the doctor
 * ID and database.
 */
package cn.norberio.perch.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * PersonaStore：**人格注册表**——持有人格列表 + 当前激活人格。
 *
 * **持久化**：人格注册表存 `SharedPreferences`（`personas` 键，JSON 数组）；首创时补写内置
 * 默认人格（`doctor` / perch.db；旧版 `default` 自动迁移）。列表与激活指针在进程内有内存镜像，
 * 读路径无 IO；变更即写回 SharedPreferences（apply 异步落盘）。
 */
object PersonaStore {
    private const val PREFS_NAME = "perch_personas"
    private const val KEY_LIST = "personas"
    private const val KEY_ACTIVE = "active_persona_id"

    /** 内置默认人格的名字，也是新人格名字为空时的回退值。 */
    const val DEFAULT_NAME = "博士"

    /** 内置默认人格 ID（不可删除）。 */
    const val DEFAULT_ID = "doctor"

    /**
     * Older default ID. migrateLegacy rewrites it to DEFAULT_ID on load, and validateId reserves
     * it so it cannot be reused.
     */
    const val LEGACY_DEFAULT_ID = "default"

    const val DEFAULT_DB = "perch.db"

    /** 新人格 ID 格式：小写字母开头 + 小写/数字/_/-，2–32 字符（进文件名）。 */
    private val ID_PATTERN = Regex("^[a-z][a-z0-9_-]{1,31}$")

    private const val TAG = "PersonaStore"

    /**
     * Starts as the single default persona, so readers see a non-empty list before init.
     */
    private val _all = MutableStateFlow(listOf(defaultPersona()))
    val all: StateFlow<List<Persona>> = _all.asStateFlow()

    private val _active = MutableStateFlow(defaultPersona())
    val active: StateFlow<Persona> = _active.asStateFlow()

    private var prefs: SharedPreferences? = null

    fun activePersona(): Persona = _active.value

    /** 自 SharedPreferences 读人格列表与激活指针；首创时写入默认人格。已初始化时直接返回。 */
    fun init(context: Context) {
        // Later calls return here, so stored data is read only once per process.
        if (prefs != null) return
        val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = sp
        val raw = sp.getString(KEY_LIST, null)
        val parsed = if (raw != null) parseList(raw) else null
        if (raw != null && parsed == null) {
            // 列表曾存在但解析失败：回退默认人格，**不写盘、不清除原始数据**
            Log.w(TAG, "人格注册表解析失败，已回退默认人格且保留原始数据")
            _all.value = listOf(defaultPersona())
            _active.value = defaultPersona()
            return
        }
        // Example: stored entries default with sortOrder 2 and x with sortOrder 1 become x, then
        // doctor with perch.db. An empty stored array falls back to the default persona.
        val list =
            (parsed ?: emptyList())
                .map(::migrateLegacy)
                .sortedBy { it.sortOrder }
                .ifEmpty { listOf(defaultPersona()) }
        _all.value = list
        val storedActive = sp.getString(KEY_ACTIVE, null)
        // A stored active ID of default also matches the migrated doctor entry. An unknown or
        // missing ID falls back to the first persona by sort order.
        _active.value =
            list.firstOrNull { it.id == storedActive || (storedActive == LEGACY_DEFAULT_ID && it.id == DEFAULT_ID) }
                ?: list.first()
        // Writes back, so migrated IDs and the resolved active ID replace the stored form.
        persist()
    }

    /** 设置当前激活人格，并写回 SharedPreferences。 */
    fun setActive(id: String) {
        // Unknown IDs are ignored, leaving the active persona and the stored pointer unchanged.
        val persona = _all.value.firstOrNull { it.id == id } ?: return
        _active.value = persona
        prefs?.edit()?.putString(KEY_ACTIVE, persona.id)?.apply()
    }

    /**
     * 就地校验一个候选人格 ID 是否可用：格式 + 不可为保留 ID + 不与现有人格重复
     * + 不与干员 ID（[operatorIds]）冲突。
     */
    fun validateId(
        id: String,
        operatorIds: Collection<String>,
    ): PersonaIdCheck {
        val candidate = id.trim()
        if (candidate.isEmpty()) return PersonaIdCheck.Empty
        // Example: "a" fails because two characters are required, "Ab" fails on the capital, and
        // "ab-1" passes.
        if (!ID_PATTERN.matches(candidate)) return PersonaIdCheck.BadFormat
        // Both reserved IDs match the pattern, so they need this explicit check.
        if (candidate == DEFAULT_ID || candidate == LEGACY_DEFAULT_ID) return PersonaIdCheck.Reserved
        // Compared case-insensitively, so a stored entry that differs only in case still counts as
        // taken.
        if (_all.value.any { it.id.equals(candidate, ignoreCase = true) }) {
            return PersonaIdCheck.Duplicated("人格 ID「$candidate」已存在。")
        }
        operatorIds.firstOrNull { it.equals(candidate, ignoreCase = true) }?.let {
            return PersonaIdCheck.Duplicated("人格 ID「$candidate」与干员「$it」的标识符冲突。")
        }
        return PersonaIdCheck.Ok
    }

    /**
     * 创建新人格：生成独立 dbFile（`perch_p_{id}.db`），排序号为现有最大值 + 1。
     * 调用方**须先经 [validateId] 校验**再调本方法。
     *
     * > [!NOTE]
     * > **不预建目录**（见 [PersonaStorage.ensureDirs]）。
     */
    fun add(
        id: String,
        name: String,
    ): Persona {
        // The trimmed ID also names the database file: "alice" gives perch_p_alice.db. Existing
        // sort orders 0 and 3 give the new persona 4.
        val safeId = id.trim()
        val safeName = name.trim().ifBlank { DEFAULT_NAME }
        val persona =
            Persona(
                id = safeId,
                name = safeName,
                dbFile = "perch_p_$safeId.db",
                createdAt = System.currentTimeMillis(),
                sortOrder = (_all.value.maxOfOrNull { it.sortOrder } ?: 0) + 1,
            )
        _all.value = (_all.value + persona).sortedBy { it.sortOrder }
        // The active persona is left as it is.
        persist()
        return persona
    }

    /** 修改人格名字：内存镜像 + 写盘。空白名字拒绝（保持原值）。 */
    fun rename(
        id: String,
        name: String,
    ) {
        val safeName = name.trim()
        if (safeName.isEmpty()) return
        _all.value = _all.value.map { if (it.id == id) it.copy(name = safeName) else it }
        // The active persona is held separately, so it must be renamed too or active would keep
        // the old name.
        _active.value = _active.value.let { if (it.id == id) it.copy(name = safeName) else it }
        persist()
    }

    /** 删除人格（物理清盘由调用方通过 [PersonaStorage.purge] 实施）。内置默认人格不可删除。 */
    fun remove(id: String) {
        if (id == DEFAULT_ID) return
        if (_all.value.size <= 1) return // 至少保留一个人格
        // An unknown ID filters nothing, and the list is still written back.
        _all.value = _all.value.filterNot { it.id == id }
        persist()
    }

    // ——————————————————————————— 旧版迁移 ———————————————————————————

    private fun migrateLegacy(persona: Persona): Persona =
        if (persona.id == LEGACY_DEFAULT_ID) {
            // Only the old default name is replaced, so a user-chosen name is kept, while dbFile
            // is always set to perch.db.
            persona.copy(
                id = DEFAULT_ID,
                name = if (persona.name == "默认人格") DEFAULT_NAME else persona.name,
                dbFile = DEFAULT_DB,
            )
        } else {
            persona
        }

    // ——————————————————————————— 持久化 ———————————————————————————

    private fun persist() {
        // Two separate edits, each applied asynchronously, with the active ID written first.
        prefs?.edit()?.putString(KEY_ACTIVE, _active.value.id)?.apply()
        prefs
            ?.edit()
            ?.putString(
                KEY_LIST,
                JSONArray().apply {
                    // These fields are the ones parseList reads back.
                    for (p in _all.value) {
                        put(
                            JSONObject().apply {
                                put("id", p.id)
                                put("name", p.name)
                                put("dbFile", p.dbFile)
                                put("createdAt", p.createdAt)
                                put("sortOrder", p.sortOrder)
                            },
                        )
                    }
                }.toString(),
            )?.apply()
    }

    /** 解析失败返回 null（调用方据此区分「无数据」与「损坏」）。 */
    private fun parseList(raw: String): List<Persona>? {
        // Only unparseable JSON returns null. Bad elements are skipped one by one below.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return null
        val list = ArrayList<Persona>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            val dbFile = o.optString("dbFile").trim()
            // Non-object elements and entries with a blank id or dbFile are dropped, so a partly
            // damaged list still loads.
            if (id.isEmpty() || dbFile.isEmpty()) continue
            // A missing sortOrder falls back to the element index, so the third element gets 2. A
            // missing createdAt reads as 0.
            list +=
                Persona(
                    id = id,
                    name = o.optString("name").trim().ifBlank { "未命名人格" },
                    dbFile = dbFile,
                    createdAt = o.optLong("createdAt"),
                    sortOrder = o.optInt("sortOrder", i),
                )
        }
        return list
    }

    /**
     * Built anew on each call, with createdAt and sortOrder both 0.
     */
    private fun defaultPersona() = Persona(DEFAULT_ID, DEFAULT_NAME, DEFAULT_DB, 0L, 0)
}
