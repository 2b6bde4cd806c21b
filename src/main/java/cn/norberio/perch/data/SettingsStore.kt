/*
 * Keeps app-wide settings in one SharedPreferences file and mirrors the toggle-style ones into
 * StateFlows so screens can observe changes. init must run first: it opens the preferences and
 * loads every flow and the provider cache from disk, and until then each setter changes only
 * memory because every write goes through the nullable prefs. Setters update the in-memory value
 * first and then persist with an asynchronous apply. Update-package records, the muted notice
 * timestamp and search history are read straight from preferences on each call, with search
 * history kept as one JSON object keyed by scope.
 */
package cn.norberio.perch.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用级偏好设置的轻量持久化（SharedPreferences）。
 *
 * 主题、思考过程显隐等保存为固定枚举/布尔值，并通过 StateFlow 暴露，供各页面实时联动。
 */
object SettingsStore {
    private const val PREFS_NAME = "perch_settings"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_SHOW_REASONING = "show_reasoning"
    private const val KEY_EXTRA_SCENE = "extra_scene"
    private const val KEY_DICT_RETRIEVAL = "dict_retrieval_enabled"
    private const val KEY_UI_SOUND = "ui_sound_enabled"
    private const val KEY_UPDATE_CHANNEL = "update_channel"
    private const val KEY_AUTO_UPDATE = "auto_update"
    private const val KEY_BASE_URL = "provider_base_url"
    private const val KEY_MODEL = "provider_model"
    private const val KEY_ICON_STYLE = "app_icon_style"
    private const val KEY_DOWNLOADED_FILE = "downloaded_update_file"
    private const val KEY_DOWNLOADED_CODE = "downloaded_update_code"
    private const val KEY_DOWNLOADED_NAME = "downloaded_update_name"
    private const val KEY_DOWNLOADED_SIZE = "downloaded_update_size"
    // 用户屏蔽的公告发布时间。
    private const val KEY_NOTICE_MUTED_TS = "notice_muted_ts"
    private const val KEY_SEARCH_HISTORY = "search_history_v1"
    private const val MAX_SEARCH_HISTORY = 10

    /**
     * Stays null until init; every read or write below uses a safe call, so before init, getters
     * return defaults and writes are dropped.
     */
    private var prefs: SharedPreferences? = null

    private val _theme = MutableStateFlow(ThemeMode.SYSTEM)
    val theme: StateFlow<ThemeMode> = _theme.asStateFlow()

    private val _showReasoning = MutableStateFlow(false)
    val showReasoning: StateFlow<Boolean> = _showReasoning.asStateFlow()

    /** 附加场景开关，默认关闭。 */
    private val _extraScene = MutableStateFlow(false)
    val extraScene: StateFlow<Boolean> = _extraScene.asStateFlow()

    /** 内置词典本地检索增强：默认开启。 */
    private val _dictRetrieval = MutableStateFlow(true)
    val dictRetrieval: StateFlow<Boolean> = _dictRetrieval.asStateFlow()

    /** 界面音效总开关：默认关闭。 */
    private val _soundEnabled = MutableStateFlow(false)
    val soundEnabled: StateFlow<Boolean> = _soundEnabled.asStateFlow()

    /** 更新通道：读写时都经过 [UpdateChannels.normalize] 规整。 */
    private val _updateChannel = MutableStateFlow("stable")
    val updateChannel: StateFlow<String> = _updateChannel.asStateFlow()

    /** 自动检查更新，默认关闭。 */
    private val _autoUpdate = MutableStateFlow(false)
    val autoUpdate: StateFlow<Boolean> = _autoUpdate.asStateFlow()

    /** 应用图标风格：读写时都经过 [AppIcons.normalize] 规整。 */
    private val _iconStyle = MutableStateFlow("default")
    val iconStyle: StateFlow<String> = _iconStyle.asStateFlow()

    /**
     * Memory copies of the provider settings, so baseUrl() and model() can answer synchronously
     * without touching preferences.
     */
    private var cachedBaseUrl: String = ""

    private var cachedModel: String = ""

    /**
     * Only the first call does anything, so later calls cannot reload or overwrite values set at
     * runtime. The defaults passed to each get call match the flows' starting values, so a fresh
     * install publishes the same values before and after init.
     */
    fun init(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        _theme.value = parse(p.getString(KEY_THEME, null))
        _showReasoning.value = p.getBoolean(KEY_SHOW_REASONING, false)
        _extraScene.value = p.getBoolean(KEY_EXTRA_SCENE, false)
        _dictRetrieval.value = p.getBoolean(KEY_DICT_RETRIEVAL, true)
        _soundEnabled.value = p.getBoolean(KEY_UI_SOUND, false)
        _updateChannel.value = UpdateChannels.normalize(p.getString(KEY_UPDATE_CHANNEL, null))
        _autoUpdate.value = p.getBoolean(KEY_AUTO_UPDATE, false)
        _iconStyle.value = AppIcons.normalize(p.getString(KEY_ICON_STYLE, null))
        cachedBaseUrl = p.getString(KEY_BASE_URL, "").orEmpty()
        cachedModel = p.getString(KEY_MODEL, "").orEmpty()
    }

    /** 同步读取当前保存的 Provider 地址（未保存则为空）。 */
    fun baseUrl(): String = cachedBaseUrl

    /** 同步读取当前保存的模型 ID（未保存则为空）。 */
    fun model(): String = cachedModel

    /**
     * Updates the cache before the asynchronous write, so baseUrl() and model() show the new
     * values at once even if apply has not reached disk yet.
     */
    fun setProvider(baseUrl: String, model: String) {
        cachedBaseUrl = baseUrl
        cachedModel = model
        prefs?.edit()
            ?.putString(KEY_BASE_URL, baseUrl)
            ?.putString(KEY_MODEL, model)
            ?.apply()
    }

    fun setTheme(mode: ThemeMode) {
        _theme.value = mode
        prefs?.edit()?.putString(KEY_THEME, mode.name)?.apply()
    }

    fun setShowReasoning(enabled: Boolean) {
        _showReasoning.value = enabled
        prefs?.edit()?.putBoolean(KEY_SHOW_REASONING, enabled)?.apply()
    }

    fun setExtraScene(enabled: Boolean) {
        _extraScene.value = enabled
        prefs?.edit()?.putBoolean(KEY_EXTRA_SCENE, enabled)?.apply()
    }

    fun setDictRetrieval(enabled: Boolean) {
        _dictRetrieval.value = enabled
        prefs?.edit()?.putBoolean(KEY_DICT_RETRIEVAL, enabled)?.apply()
    }

    fun setSoundEnabled(enabled: Boolean) {
        _soundEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_UI_SOUND, enabled)?.apply()
    }

    /**
     * The normalized value, not the raw argument, is published and stored, so the flow and the
     * stored value always agree.
     */
    fun setUpdateChannel(channel: String) {
        val normalized = UpdateChannels.normalize(channel)
        _updateChannel.value = normalized
        prefs?.edit()?.putString(KEY_UPDATE_CHANNEL, normalized)?.apply()
    }

    fun setAutoUpdate(enabled: Boolean) {
        _autoUpdate.value = enabled
        prefs?.edit()?.putBoolean(KEY_AUTO_UPDATE, enabled)?.apply()
    }

    fun setIconStyle(style: String) {
        val normalized = AppIcons.normalize(style)
        _iconStyle.value = normalized
        prefs?.edit()?.putString(KEY_ICON_STYLE, normalized)?.apply()
    }

    /**
     * Has no flow and no cache, so the record exists only in preferences and is lost if this is
     * called before init.
     */
    fun saveDownloadedUpdate(
        fileName: String,
        versionCode: Int,
        versionName: String,
        size: Long,
    ) {
        prefs?.edit()
            ?.putString(KEY_DOWNLOADED_FILE, fileName)
            ?.putInt(KEY_DOWNLOADED_CODE, versionCode)
            ?.putString(KEY_DOWNLOADED_NAME, versionName)
            ?.putLong(KEY_DOWNLOADED_SIZE, size)
            ?.apply()
    }

    /**
     * Returns null when not initialized, when no file name is stored, or when the version code is
     * not positive. After clearDownloadedUpdate the reads fall back to "" and 0, so the result is
     * null.
     */
    fun downloadedUpdate(): DownloadedUpdate? {
        val p = prefs ?: return null
        val file = p.getString(KEY_DOWNLOADED_FILE, "").orEmpty()
        val code = p.getInt(KEY_DOWNLOADED_CODE, 0)
        if (file.isEmpty() || code <= 0) return null
        return DownloadedUpdate(
            fileName = file,
            versionCode = code,
            versionName = p.getString(KEY_DOWNLOADED_NAME, "").orEmpty(),
            sizeBytes = p.getLong(KEY_DOWNLOADED_SIZE, 0L),
        )
    }

    fun clearDownloadedUpdate() {
        prefs?.edit()
            ?.remove(KEY_DOWNLOADED_FILE)
            ?.remove(KEY_DOWNLOADED_CODE)
            ?.remove(KEY_DOWNLOADED_NAME)
            ?.remove(KEY_DOWNLOADED_SIZE)
            ?.apply()
    }

    /**
     * 返回被屏蔽公告的发布时间戳。
     * 未记录过则返回哨兵值 [Long.MIN_VALUE]。
     */
    fun mutedNoticeTs(): Long = prefs?.getLong(KEY_NOTICE_MUTED_TS, Long.MIN_VALUE) ?: Long.MIN_VALUE

    /**
     * Only one timestamp is kept; each call replaces the previous muted value.
     */
    fun muteNotice(epochSeconds: Long) {
        prefs?.edit()?.putLong(KEY_NOTICE_MUTED_TS, epochSeconds)?.apply()
    }

    /** 按作用域读取最近搜索：去空白、去重，最多保留 [MAX_SEARCH_HISTORY] 条。 */
    fun searchHistory(scope: String): List<String> {
        // A missing scope or a scope whose value is not an array both give an empty list.
        val array = readSearchHistory().optJSONArray(scope) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until array.length()) {
            // Trims each entry and skips blanks and repeats, so the stored array [" a", "a", "",
            // "b"] reads as ["a", "b"].
            array.optString(i).trim()
                .takeIf { it.isNotEmpty() && it !in out }
                ?.let(out::add)
        }
        // Caps the result even when the stored array is longer, which can happen after
        // importSearchHistory.
        return out.take(MAX_SEARCH_HISTORY)
    }

    fun recordSearchHistory(scope: String, query: String) {
        val normalized = query.trim()
        if (normalized.isEmpty()) return
        // Moves the query to the front and drops its older copy, then trims to the limit. For
        // example, history [x, y, z] with query " y " becomes [y, x, z]. With 10 entries and a new
        // query, the last entry falls off.
        val next = (listOf(normalized) + searchHistory(scope).filterNot { it == normalized })
            .take(MAX_SEARCH_HISTORY)
        writeSearchHistory(scope, next)
    }

    fun removeSearchHistory(scope: String, query: String) {
        // Matches by exact text and does not trim the query, while stored entries come back
        // trimmed, so the query must equal the trimmed form to remove anything.
        writeSearchHistory(scope, searchHistory(scope).filterNot { it == query })
    }

    fun clearSearchHistory(scope: String) {
        val root = readSearchHistory()
        // Removes the scope key entirely, so searchHistory then returns an empty list for it.
        // Other scopes stay as they are.
        root.remove(scope)
        prefs?.edit()?.putString(KEY_SEARCH_HISTORY, root.toString())?.apply()
    }

    fun exportSearchHistory(): String = readSearchHistory().toString()

    fun importSearchHistory(raw: String) {
        // Text that is not valid JSON is ignored without error. Each scope in the source replaces
        // that scope's whole array, a non-array value becomes an empty array, and scopes missing
        // from the source are kept.
        val source = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val next = readSearchHistory()
        source.keys().forEach { scope ->
            next.put(scope, source.optJSONArray(scope) ?: JSONArray())
        }
        prefs?.edit()?.putString(KEY_SEARCH_HISTORY, next.toString())?.apply()
    }

    private fun readSearchHistory(): JSONObject {
        val raw = prefs?.getString(KEY_SEARCH_HISTORY, null) ?: return JSONObject()
        // Corrupt stored text reads as an empty object, so the next write replaces it and drops
        // whatever it held.
        return runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
    }

    private fun writeSearchHistory(scope: String, items: List<String>) {
        // Reads the full object and writes it back, so the other scopes survive an update to one
        // scope.
        val root = readSearchHistory()
        root.put(scope, JSONArray(items))
        prefs?.edit()?.putString(KEY_SEARCH_HISTORY, root.toString())?.apply()
    }

    /**
     * A null or unknown stored name, such as the name of a removed enum entry, falls back to
     * SYSTEM.
     */
    private fun parse(raw: String?): ThemeMode =
        ThemeMode.entries.firstOrNull { it.name == raw } ?: ThemeMode.SYSTEM
}

/** 已下载、待安装的更新包记录(文件名位于更新下载目录内)。 */
data class DownloadedUpdate(
    val fileName: String,
    val versionCode: Int,
    val versionName: String,
    val sizeBytes: Long,
)
