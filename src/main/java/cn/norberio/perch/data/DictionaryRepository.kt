/*
 * Builds an in-memory index from bundled JSON dictionaries and matches a user's message against it
 * to pick a few short excerpts. warmUp must finish before search returns anything: it loads once,
 * under a mutex on the io dispatcher, and publishes two volatile fields, a flat entry list and a
 * map from year to timeline entries, which search reads without locking. search scores name and
 * alias hits by length plus dictionary weight and adds timeline entries for years written as
 * digits followed by 年. It then deduplicates the hits and caps them by count and by total excerpt
 * characters.
 */
package cn.norberio.perch.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 世界观词典检索：
 * 首次使用时把本地词典 JSON 拉进内存建一份名称索引，每次只在用户原话里查命中，
 * 取前 N 条注入剧情。
 *
 * 纯本地 JSON 读取——不发网络请求。
 *
 * 词典在 `assets/worldview/dict/`，各文件字段不相同，故逐文件适配字段，
 * 统一抽取 名称/别名/描述/来源/分类/权重。
 *
 * 防文件名写错：
 *  - 写错只会导致「加载失败」日志，不会崩溃；
 *  - 所有 assets 读取都 try/catch，失败时跳过该词典。
 */
class DictionaryRepository(
    private val context: Context,
    private val io: CoroutineDispatcher,
) {
    /**
     * Serializes loading so that concurrent warmUp callers trigger only one load.
     */
    private val mutex = Mutex()

    /**
     * Volatile so a search on another thread sees the list assigned at the end of load; while it
     * is empty, search returns nothing.
     */
    @Volatile
    private var index: List<IndexedEntry> = emptyList()

    /**
     * Keys are the three- or four-digit year strings captured by YEAR_REGEX.
     */
    @Volatile
    private var timelineByYear: Map<String, List<IndexedEntry>> = emptyMap()

    /** 把词典载入内存索引（幂等：已加载就跳过）。 */
    suspend fun warmUp() {
        // Lock-free fast path; the repeated check inside the lock covers a caller that waited
        // while another finished loading. If every dictionary fails, the index stays empty and
        // later calls retry the load.
        if (index.isNotEmpty()) return
        mutex.withLock {
            if (index.isNotEmpty()) return
            // Asset reads and JSON parsing block, so they run on the io dispatcher.
            withContext(io) { load() }
        }
    }

    /** 在用户原话里按名称匹配索引，返回至多 [MAX_ENTRIES] 条（无命中给空列表）。 */
    fun search(userText: String): List<DictionaryHit> {
        // Reads the volatile field once so the whole search uses one list.
        val idx = index
        if (idx.isEmpty() || userText.isBlank()) return emptyList()
        // bestOf lowercases candidates too, so English aliases match regardless of case.
        val lowered = userText.lowercase()
        val scored = ArrayList<Pair<IndexedEntry, Int>>()

        // 常规词典：名称/别名命中即计分，越长分越高（单字名需独立词边界，避免假阳性）
        for (entry in idx) {
            if (entry.timeline) continue // 编年表单独处理
            val len = entry.matchLength(lowered) ?: continue
            // Example: a four-character name from the 人物 dictionary scores 4*2+100+30 = 138, above
            // any year hit's flat 80.
            scored.add(entry to (len * NAME_LEN_BONUS + NAME_BASE + entry.weight))
        }

        // 编年表：用户原话里出现「1016年」之类——命中就把该年事件抬进来
        for (m in YEAR_REGEX.findAll(userText)) {
            val year = m.groupValues[1]
            timelineByYear[year]?.take(TIMELINE_MAX)?.forEach { e ->
                scored.add(e to YEAR_SCORE)
            }
        }

        if (scored.isEmpty()) return emptyList()
        val out = ArrayList<DictionaryHit>(MAX_ENTRIES)
        val seen = HashSet<String>()
        var total = 0
        // sortedByDescending is stable, so tied scores keep insertion order: name hits first, then
        // timeline hits.
        for ((entry, score) in scored.sortedByDescending { it.second }) {
            val key = "${entry.dictionary}|${entry.name}"
            // Drops repeats, for example the same timeline entry added twice because its year
            // appears twice in the text.
            if (!seen.add(key)) continue
            val text = excerptOf(entry.text)
            // The first hit is always kept, even if it alone exceeds the budget. After that the
            // loop stops once the cap would be passed: with 1300 characters used, a 400-character
            // excerpt ends the list.
            if (out.isNotEmpty() && total + text.length > MAX_TOTAL_CHARS) break
            total += text.length
            out.add(
                DictionaryHit(
                    dictionary = entry.dictionary,
                    title = entry.name,
                    category = entry.category,
                    excerpt = text,
                    source = entry.source,
                    score = score,
                )
            )
            if (out.size >= MAX_ENTRIES) break
        }
        return out
    }

    // ---------- 内部：加载 ----------

    private fun load() {
        // Timeline entries go into both collections, but search skips them in the name loop and
        // reaches them only through the year map.
        val entries = ArrayList<IndexedEntry>(2048)
        val timeline = HashMap<String, MutableList<IndexedEntry>>()

        for (spec in DICTS) {
            val arr = readArray(spec.file) ?: continue
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Falls back to the event field; entries with neither field are dropped.
                val text = obj.optString("description").trim()
                    .ifBlank { obj.optString("event").trim() }
                if (text.isBlank()) continue
                val source = obj.optString("source").trim()
                val category = obj.optString("category").trim().ifBlank {
                    obj.optString("type").trim()
                }

                if (spec.file == "timeline.json") {
                    val time = obj.optString("time").trim()
                    if (time.isBlank()) continue
                    val entry = IndexedEntry(
                        name = time, aliases = emptyList(), text = text,
                        dictionary = spec.label, category = category, source = source,
                        weight = spec.weight, timeline = true,
                    )
                    entries.add(entry)
                    // A time value with no recognizable year is still indexed, but search can
                    // never return it.
                    yearOf(time)?.let { y -> (timeline.getOrPut(y) { ArrayList() }).add(entry) }
                } else {
                    val nameCn = obj.optString("name_cn").trim()
                    if (nameCn.isBlank()) continue
                    val nameEn = obj.optString("name_en").trim()
                    // The English name becomes an alias only if it differs from the Chinese name,
                    // ignoring case.
                    val aliases = if (nameEn.isNotBlank() && !nameEn.equals(nameCn, true)) {
                        listOf(nameEn)
                    } else emptyList()
                    entries.add(
                        IndexedEntry(
                            name = nameCn, aliases = aliases, text = text,
                            dictionary = spec.label, category = category, source = source,
                            weight = spec.weight, timeline = false,
                        )
                    )
                }
            }
        }
        // Both fields are assigned only after every file is parsed, so readers never see a
        // half-built index.
        index = entries
        timelineByYear = timeline
        Log.i(TAG, "词典索引就绪：${entries.size} 条")
    }

    /**
     * Any failure, such as a missing file or malformed JSON, yields null, and load skips that
     * dictionary.
     */
    private fun readArray(file: String): JSONArray? = try {
        context.assets.open("$ASSET_DIR/$file").use { input ->
            JSONArray(input.readBytes().toString(Charsets.UTF_8))
        }
    } catch (e: Throwable) {
        Log.w(TAG, "词典加载失败：$file", e)
        null
    }

    // ---------- 内部：匹配 ----------

    private fun IndexedEntry.matchLength(haystack: String): Int? {
        var best: Int? = null
        best = bestOf(best, haystack, name)
        for (a in aliases) best = bestOf(best, haystack, a)
        return best
    }

    /**
     * Returns the length of the longest candidate seen so far that occurs in the text; for
     * example, a matched name of length 3 and an alias of length 7 give 7.
     */
    private fun bestOf(current: Int?, haystack: String, candidate: String): Int? {
        if (candidate.isBlank()) return current
        val c = candidate.lowercase()
        val hit = when {
            // Single-character names need word boundaries; longer names match as plain substrings.
            c.length == 1 -> haystack.containsIndependent(c[0])
            else -> haystack.contains(c)
        }
        if (!hit) return current
        return if (current == null || c.length > current) c.length else current
    }

    /** 单字符命中时要求「独立词边界」——前后非字母数字即视为有效命中。 */
    private fun String.containsIndependent(ch: Char): Boolean {
        // Checks every occurrence in turn. In "a,b" the 'b' counts; in "ab" it does not. Because
        // isLetterOrDigit is true for CJK characters, a single Chinese character surrounded by
        // Chinese text does not count.
        var idx = indexOf(ch)
        while (idx >= 0) {
            val prev = if (idx == 0) null else this[idx - 1]
            val next = if (idx == length - 1) null else this[idx + 1]
            if (isBoundary(prev) && isBoundary(next)) return true
            idx = indexOf(ch, idx + 1)
        }
        return false
    }

    private fun isBoundary(c: Char?): Boolean = c == null || !c.isLetterOrDigit()

    /** 取词条正文：优先取第一段，限长。 */
    private fun excerptOf(raw: String): String {
        // Keeps the text before the first blank line, falling back to the whole text when that
        // part is empty.
        val cut = raw.substringBefore("\n\n").trim()
        val first = cut.ifEmpty { raw.trim() }
        // The excerpt is at most PER_ENTRY_CHARS characters plus one ellipsis.
        return if (first.length > PER_ENTRY_CHARS) first.take(PER_ENTRY_CHARS) + "…" else first
    }

    private fun yearOf(time: String): String? = YEAR_REGEX.find(time)?.groupValues?.get(1)

    private data class DictSpec(val file: String, val label: String, val weight: Int)

    private data class IndexedEntry(
        val name: String,
        val aliases: List<String>,
        val text: String,
        val dictionary: String,
        val category: String,
        val source: String,
        val weight: Int,
        val timeline: Boolean,
    )

    private companion object {
        private const val TAG = "DictionaryRepository"
        private const val ASSET_DIR = "worldview/dict"
        private const val TIMELINE_FILE = "timeline.json"

        // These limits bound what search returns: hits, total excerpt characters, and characters
        // per excerpt.
        private const val MAX_ENTRIES = 6
        private const val MAX_TOTAL_CHARS = 1600
        private const val PER_ENTRY_CHARS = 400
        private const val NAME_LEN_BONUS = 2
        private const val NAME_BASE = 100
        private const val YEAR_SCORE = 80
        private const val TIMELINE_MAX = 3

        private val YEAR_REGEX = Regex("(\\d{3,4})\\s*年")

        /** 10 个词典 + 权重（人物最高；生物类最低）。 */
        private val DICTS: List<DictSpec> = listOf(
            DictSpec("core_npcs.json", "人物", 30),
            DictSpec("glossary.json", "术语", 20),
            DictSpec("classes.json", "职业", 15),
            DictSpec("locations.json", "地点", 15),
            DictSpec("organizations.json", "组织", 15),
            DictSpec("races.json", "种族", 15),
            DictSpec("culture.json", "文化", 15),
            DictSpec("items.json", "物品", 10),
            DictSpec("creatures.json", "生物", 5),
            DictSpec(TIMELINE_FILE, "年表", 0),
        )
    }
}
