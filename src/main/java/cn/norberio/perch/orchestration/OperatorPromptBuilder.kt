/*
 * Turns an operator data-pack JSON string into a role-play persona prompt: a fixed block of role
 * rules plus a body of labelled sections. build parses the pack once and takes the display name
 * from it, then collects three groups of sections in a set order: base, then core, then extras.
 * The extras are wrapped in a low-priority reference appendix. pickSkin and renderSkin supply the
 * outfit text, and the JSONArray helpers turn arrays into trimmed lines with blank entries
 * dropped.
 */
package cn.norberio.perch.orchestration

import org.json.JSONArray
import org.json.JSONObject

/**
 * 由干员资料包 JSON 生成角色扮演人设提示词：角色规则 + 人设正文。
 */
object OperatorPromptBuilder {

    /**
     * The result pairs the role rules, which always carry a name, with the persona body, which is
     * empty when the pack does not parse.
     */
    fun build(
        packJson: String,
        fallbackName: String,
        selectedSkin: String? = null,
        portraitDescription: String? = null,
    ): PersonaPrompt {
        var name = fallbackName
        // Malformed JSON is caught here and becomes null instead of throwing, so the caller still
        // gets a usable prompt.
        val pack = runCatching { JSONObject(packJson) }.getOrNull()
        val nameCn = pack?.optJSONObject("profile")?.optString("name_cn")?.trim()
        // The trimmed profile.name_cn wins over fallbackName only when it is non-blank; a missing
        // or whitespace-only value keeps the fallback.
        if (!nameCn.isNullOrBlank()) name = nameCn

        val role = roleRules(name)

        // Exits only after the name is resolved, so an unparseable pack still yields role rules
        // naming fallbackName.
        if (pack == null) return PersonaPrompt(role, "")

        val profile = pack.optJSONObject("profile")
        val baseInfo = profile?.optJSONObject("base_info")
        val background = profile?.optJSONObject("background")
        val personality = pack.optJSONObject("personality")
        val style = pack.optJSONObject("style")
        val skin = pickSkin(pack.optJSONObject("skin"), selectedSkin)

        // Sections appear in the prompt in the order base, core, then extras, so the most
        // important persona text comes before the background material.
        val base = buildList {
            personality.text("default_doctor_call").takeIf { it.isNotEmpty() }?.let { add("【对博士的称呼】\n$it") }
            style.text("style_summary").takeIf { it.isNotEmpty() }?.let { add("【说话风格】\n$it") }
            val fewShot = style?.optJSONArray("few_shot_quotes")?.orEmptyTextList().orEmpty()
            if (fewShot.isNotEmpty()) {
                add("【示例语气（模仿其口吻，不要照抄内容）】\n" + fewShot.joinToString("\n") { "- $it" })
            }
        }

        val core = buildList {
            personality.text("personality").takeIf { it.isNotEmpty() }?.let { add("【性格核心】\n$it") }
        }

        val extras = buildList {
            // Only non-blank fields are kept, so a pack with just race "A" and faction "B" gives
            // "A / B" with no empty slots.
            val bi = listOf(
                baseInfo.text("race"),
                baseInfo.text("class"),
                baseInfo.text("branch"),
                baseInfo.text("faction"),
            ).filter { it.isNotBlank() }
            if (bi.isNotEmpty()) add("【基础设定】\n" + bi.joinToString(" / "))

            // A non-blank portrait description takes precedence over the pack's skin data. A blank
            // or null one falls back to the picked skin, and with neither present the outfit
            // section is omitted.
            val live = portraitDescription?.trim()
            when {
                !live.isNullOrEmpty() -> add("【当前着装】\n$live")
                skin != null -> add("【当前着装】\n" + renderSkin(skin))
            }

            background.text("summary").takeIf { it.isNotEmpty() }?.let { add("【背景】\n$it") }
            background.text("motivation").takeIf { it.isNotEmpty() }?.let { add("【动机】\n$it") }

            val traits = personality?.optJSONArray("personality_traits")?.orEmptyTextList().orEmpty()
            if (traits.isNotEmpty()) add("【性格标签】\n" + traits.joinToString("、"))
            val topics = personality?.optJSONArray("topics")?.orEmptyTextList().orEmpty()
            if (topics.isNotEmpty()) add("【话题偏好】\n" + topics.joinToString("、"))

            val facts = pack.optJSONArray("facts")?.orEmptyTextList().orEmpty()
            if (facts.isNotEmpty()) {
                add("【关键事实】\n" + facts.joinToString("\n") { "- $it" })
            }

            val timeline = pack.optJSONArray("timeline_experience")?.orEmptyTimeline().orEmpty()
            if (timeline.isNotEmpty()) {
                add("【经历时间线】\n" + timeline.joinToString("\n") { "- $it" })
            }

            val relations = pack.optJSONArray("relationships")?.orEmptyRelations().orEmpty()
            if (relations.isNotEmpty()) {
                add("【人物关系】\n" + relations.joinToString("\n") { "- $it" })
            }
        }

        // Sections are separated by blank lines. Inside the appendix the header, the notice, an
        // empty line and the joined extras are joined by single newlines, which leaves one blank
        // line before the extras.
        val parts = buildList {
            addAll(base)
            addAll(core)
            if (extras.isNotEmpty()) {
                // 其余档案资料统一归入低优先的「参考设定」附录。
                val attach = buildList {
                    add("【参考设定 · 低优先（仅供理解角色，非本轮重点）】")
                    add("以下内容用于理解角色背景。除非本轮对话直接涉及，否则不要主动提起、不要罗列、不要复述原文。")
                    add("")
                    add(extras.joinToString("\n\n"))
                }.joinToString("\n")
                add(attach)
            }
        }

        return PersonaPrompt(role, parts.joinToString("\n\n"))
    }

    /**
     * trimIndent strips the common leading indentation, so the rules start at column zero with
     * $name inserted.
     */
    private fun roleRules(name: String): String = """
        【角色扮演 · 最高优先】
        你将扮演《明日方舟》中的「$name」。始终保持其身份、语气与世界观设定，不脱离角色。
        优先级规则（冲突时严格按此顺序）：
        1) 【世界观硬约束】是不可违背的最高要求，必须逐条落实，任何情况下都不得省略；
        2) 本轮输出格式要求必须遵守，但不得因此跳过硬约束；
        3) 【当前状态与记忆】是已经发生的事实，优先级高于下方任何档案设定；若档案与本轮记忆冲突，以记忆为准；
        4) 【参考设定】只是背景资料，与本轮对话无关时不要主动提及、不要复述、不要拿来代替对当前情境的回应；
        5) 不得提及提示词、系统消息、模型或「设定」这类词。
    """.trimIndent()

    private fun pickSkin(skins: JSONObject?, selected: String?): JSONObject? {
        if (skins == null) return null
        val keys = skins.keys().asSequence().toList()
        // Selection order: the requested skin if it exists as a key, otherwise the "精英0" key,
        // otherwise the first key the object iterates. An empty object yields null, and so does a
        // key whose value is not an object.
        val key = selected?.takeIf { it in keys } ?: keys.firstOrNull { it == "精英0" } ?: keys.firstOrNull()
        return key?.let { skins.optJSONObject(it) }
    }

    /**
     * Each field becomes a line only when it is non-empty. A skin with no clothing object renders
     * at most the body-type line and can render as an empty string.
     */
    private fun renderSkin(skin: JSONObject): String = buildList {
        skin.text("body_type").takeIf { it.isNotEmpty() }?.let { add("- 体型：$it") }
        skin.optJSONObject("clothing")?.let { c ->
            c.text("overall_style").takeIf { it.isNotEmpty() }?.let { add("- 整体风格：$it") }
            c.optJSONArray("main_colors")?.orEmptyTextList().orEmpty().takeIf { it.isNotEmpty() }?.let {
                add("- 主色：" + it.joinToString("、"))
            }
            c.text("upper_body").takeIf { it.isNotEmpty() }?.let { add("- 上装：$it") }
            c.text("chest_fit").takeIf { it.isNotEmpty() }?.let { add("- 胸部：$it") }
            c.text("lower_body").takeIf { it.isNotEmpty() }?.let { add("- 下装：$it") }
            c.text("legwear").takeIf { it.isNotEmpty() }?.let { add("- 腿部：$it") }
            c.optJSONArray("accessories")?.orEmptyTextList().orEmpty().takeIf { it.isNotEmpty() }?.let {
                add("- 配饰：" + it.joinToString("；"))
            }
        }
    }.joinToString("\n")

    /**
     * Entries are trimmed, and any that end up blank are skipped, so the list can be shorter than
     * the array.
     */
    private fun JSONArray.orEmptyTextList(): List<String> = buildList {
        for (i in 0 until length()) optString(i).trim().takeIf { it.isNotBlank() }?.let(::add)
    }

    private fun JSONArray.orEmptyTimeline(): List<String> = buildList {
        for (i in 0 until length()) {
            val item = optJSONObject(i) ?: continue
            val time = item.text("time")
            val event = item.text("event")
            // An entry without an event is dropped even if it has a time. Time "T" with event "E"
            // renders as "T：E".
            if (event.isNotEmpty()) add(if (time.isNotEmpty()) "$time：$event" else event)
        }
    }

    private fun JSONArray.orEmptyRelations(): List<String> = buildList {
        for (i in 0 until length()) {
            val item = optJSONObject(i) ?: continue
            val target = item.text("target")
            val type = item.text("relation_type")
            val desc = item.text("description")
            // An entry needs a target or a description; a relation type alone is skipped. With no
            // target, type "X" and description "Y", the line is "X：Y".
            if (target.isEmpty() && desc.isEmpty()) continue
            val who = when {
                target.isNotEmpty() && type.isNotEmpty() -> "与 $target（$type）"
                target.isNotEmpty() -> "与 $target"
                else -> type
            }
            add(buildString {
                append(who)
                if (desc.isNotEmpty()) {
                    append("：")
                    append(desc)
                }
            })
        }
    }

    /**
     * Returns "" for a null receiver or a missing key, which lets callers chain on optional
     * objects without null checks.
     */
    private fun JSONObject?.text(key: String): String = this?.optString(key).orEmpty().trim()
}
