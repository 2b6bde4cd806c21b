package cn.norberio.perch.ui.profile

import org.json.JSONArray
import org.json.JSONObject

// Builds the readable skin description (body type, appearance, clothing) for one skin key
// from the portrait JSON; returns an empty string when the data is missing.
private fun skinDescription(root: JSONObject?, skinKey: String?): String {
    if (root == null || skinKey.isNullOrBlank()) return ""
    val skin = root.optJSONObject("skin")?.optJSONObject(skinKey) ?: return ""
    return buildList {
        val bodyType = skin.optString("body_type").trim()
        if (bodyType.isNotBlank()) add("体型：$bodyType")
        skin.optJSONObject("appearance")?.let { appearance ->
            val lines = buildList {
                val raceFeatures = appearance.optString("race_features").trim()
                if (raceFeatures.isNotBlank()) add("种族特征：$raceFeatures")
                val face = appearance.optString("face").trim()
                if (face.isNotBlank()) add("面部：$face")
                val hair = appearance.optString("hair").trim()
                if (hair.isNotBlank()) add("头发：$hair")
                val eyes = appearance.optString("eyes").trim()
                if (eyes.isNotBlank()) add("眼睛：$eyes")
            }
            // A section heading is emitted only when at least one of its fields is non-blank, so
            // an appearance object with all-blank fields adds nothing.
            if (lines.isNotEmpty()) {
                add("外貌：")
                // Sub-lines get a two-space indent under their heading; the outer list is joined
                // with newlines, e.g. "外貌：\n  面部：…".
                lines.forEach { add("  $it") }
            }
        }
        skin.optJSONObject("clothing")?.let { clothing ->
            val lines = buildList {
                val overallStyle = clothing.optString("overall_style").trim()
                if (overallStyle.isNotBlank()) add("整体风格：$overallStyle")
                // A missing or non-array "main_colors" yields an empty list, so the line is
                // skipped rather than failing.
                val mainColors = clothing.optJSONArray("main_colors").textList()
                if (mainColors.isNotEmpty()) add("主色：${mainColors.joinToString("、")}")
                val upperBody = clothing.optString("upper_body").trim()
                if (upperBody.isNotBlank()) add("上装：$upperBody")
                val chestFit = clothing.optString("chest_fit").trim()
                if (chestFit.isNotBlank()) add("胸部：$chestFit")
                val lowerBody = clothing.optString("lower_body").trim()
                if (lowerBody.isNotBlank()) add("下装：$lowerBody")
                val legwear = clothing.optString("legwear").trim()
                if (legwear.isNotBlank()) add("腿部：$legwear")
                val accessories = clothing.optJSONArray("accessories").textList()
                // Accessories are joined with "；" rather than "、", since entries may be longer
                // phrases.
                if (accessories.isNotEmpty()) add("配饰：${accessories.joinToString("；")}")
            }
            if (lines.isNotEmpty()) {
                add("着装：")
                lines.forEach { add("  $it") }
            }
        }
    }.joinToString("\n")
}

/**
 * Null arrays give an empty list; each element is trimmed and blank or missing entries are
 * dropped, so ["", " red "] becomes ["red"].
 */
private fun JSONArray?.textList(): List<String> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val value = array.optString(index).trim()
            if (value.isNotBlank()) add(value)
        }
    }
}
