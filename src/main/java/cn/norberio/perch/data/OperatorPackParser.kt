/*
 * Parses operator pack JSON text with org.json into a small record for storage, and offers helpers
 * that pretty-print the text, read skin keys and aliases, and turn image path lists into a JSON
 * array string and back. Each function works only on the raw text it is given and shares no state,
 * so calls can come in any order. Text that fails to parse gives null, an empty list or an Error
 * result instead of an exception.
 */
package cn.norberio.perch.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 自定义干员包 JSON 解析。
 *
 * 包内含 entity_id / name_cn / 部分 base_info 字段；Kotlin 侧只抽取入库需要的最小子集。
 */
object OperatorPackParser {

    data class Parsed(
        val entityId: String,
        val nameCn: String,
        val race: String,
        val operatorClass: String,
        val branch: String,
        val faction: String,
    )

    /**
     * 格式化结果：合法 JSON 返回美化文本，否则返回解析错误信息。
     */
    sealed interface FormatResult {
        data class Ok(val text: String) : FormatResult
        data class Error(val detail: String) : FormatResult
    }

    fun format(raw: String): FormatResult {
        return try {
            FormatResult.Ok(JSONObject(raw).toString(2))
        } catch (e: Exception) {
            // The message is cut to its first 200 characters, and a null message falls back to the
            // fixed text.
            FormatResult.Error(e.message?.take(200) ?: "JSON 解析失败")
        }
    }

    /** 解析失败返回 `null`（JSON 语法错误或缺 `profile`/`entity_id`/`name_cn`）。 */
    fun parse(raw: String): Parsed? {
        val root = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return null
        }
        val profile = root.optJSONObject("profile") ?: return null
        // The top-level entity_id wins. A blank or missing one falls back to profile.entity_id, so
        // {"entity_id":" ","profile":{"entity_id":"a1"}} gives "a1".
        val entityId = root.optString("entity_id").trim()
            .ifBlank { profile.optString("entity_id").trim() }
        val nameCn = profile.optString("name_cn").trim()
        if (entityId.isEmpty() || nameCn.isEmpty()) return null
        // A missing base_info, or a missing key inside it, leaves that field as an empty string.
        val baseInfo = profile.optJSONObject("base_info")
        return Parsed(
            entityId = entityId,
            nameCn = nameCn,
            race = baseInfo?.optString("race") ?: "",
            operatorClass = baseInfo?.optString("class") ?: "",
            branch = baseInfo?.optString("branch") ?: "",
            faction = baseInfo?.optString("faction") ?: "",
        )
    }

    fun encodeImages(paths: List<String>): String =
        JSONArray(paths).toString()

    /**
     * Blank entries are dropped, so ["a","","b"] decodes to [a, b].
     */
    fun decodeImages(raw: String): List<String> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotBlank() } }
    } catch (e: Exception) {
        emptyList()
    }

    /** 从学籍原始包读取皮肤 key 列表。 */
    fun skinKeys(raw: String): List<String> {
        val root = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return emptyList()
        }
        val skin = root.optJSONObject("skin") ?: return emptyList()
        // Keys keep the order the object's iterator yields them in, and firstSkinKey uses the
        // first one as its fallback.
        return skin.keys().asSequence().toList()
    }

    /** 优先返回「精英0」，否则返回第一个皮肤 key。 */
    fun firstSkinKey(raw: String): String? {
        val keys = skinKeys(raw)
        return keys.firstOrNull { it == "精英0" } ?: keys.firstOrNull()
    }

    /**
     * 从学籍原始包的 `profile.aliases` 读取别名列表（顺序保留、去空白、去空）。
     * 解析失败 / 缺字段返回空列表（与 [parse]/[skinKeys] 同样宽容）。
     */
    fun aliases(raw: String): List<String> {
        val root = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return emptyList()
        }
        val profile = root.optJSONObject("profile") ?: return emptyList()
        val arr = profile.optJSONArray("aliases") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optString(i).trim().takeIf { it.isNotEmpty() }
        }
    }
}
