/*
 * Turns a flat form of operator character data into an indented JSON pack string, and parses such
 * a pack back into that form. build trims every string and cuts it to a fixed length cap, drops
 * blank list items, and leaves out the timeline, relationships and skin sections when nothing
 * usable remains. read does not throw on missing or malformed sections; it falls back to empty
 * defaults instead. Skin colours and accessories are single delimited strings in the form and JSON
 * arrays in the pack, so build splits them and read joins them again.
 */
package cn.norberio.perch.data

import org.json.JSONArray
import org.json.JSONObject

object CustomOperatorPackBuilder {
    /**
     * Every field defaults to empty, so Input() is the blank form that read returns for text it
     * cannot parse.
     */
    data class Input(
        val entityId: String = "",
        val nameCn: String = "",
        val race: String = "",
        val operatorClass: String = "",
        val branch: String = "",
        val faction: String = "",
        val profileSummary: String = "",
        val motivation: String = "",
        val personality: String = "",
        val personalityTraits: List<String> = emptyList(),
        val topics: List<String> = emptyList(),
        val doctorCall: String = "",
        val styleSummary: String = "",
        val quotes: List<String> = emptyList(),
        val facts: List<String> = emptyList(),
        val timeline: List<TimelineEntry> = emptyList(),
        val relationships: List<Relation> = emptyList(),
        val skins: List<SkinForm> = emptyList(),
    )

    /**
     * build keeps an entry only when its event is non-blank, while its time may be blank.
     */
    data class TimelineEntry(
        val time: String = "",
        val event: String = "",
    )

    /**
     * build keeps a relation when its target or its description is non-blank, and a relation type
     * alone is not enough.
     */
    data class Relation(
        val target: String = "",
        val relationType: String = "",
        val description: String = "",
    )

    /**
     * The key becomes the property name of this form under "skin". mainColors is
     * delimiter-separated text, and accessories holds one item per line.
     */
    data class SkinForm(
        val key: String = "",
        val bodyType: String = "",
        val raceFeatures: String = "",
        val face: String = "",
        val hair: String = "",
        val eyes: String = "",
        val overallStyle: String = "",
        val mainColors: String = "",
        val upperBody: String = "",
        val chestFit: String = "",
        val lowerBody: String = "",
        val legwear: String = "",
        val accessories: String = "",
    )

    /**
     * Lengths are counted in UTF-16 chars by take after trimming, so surrounding whitespace never
     * uses up the cap.
     */
    fun build(input: Input): String {
        val cleanName = input.nameCn.trim().take(MAX_NAME)
        // The cleaned id is written both at the root and inside profile, and read prefers the root
        // copy.
        val cleanId = input.entityId.trim().take(MAX_ID)
        val root = JSONObject().apply {
            put("entity_id", cleanId)
            put("profile", JSONObject().apply {
                put("entity_id", cleanId)
                put("name_cn", cleanName)
                // aliases is always a one-item array holding the name, even when the name is
                // empty.
                put("aliases", JSONArray(listOf(cleanName)))
                put("base_info", JSONObject().apply {
                    put("race", input.race.trim().take(MAX_SHORT))
                    put("class", input.operatorClass.trim().take(MAX_SHORT))
                    put("branch", input.branch.trim().take(MAX_SHORT))
                    put("faction", input.faction.trim().take(MAX_SHORT))
                })
                put("background", JSONObject().apply {
                    put("summary", input.profileSummary.trim().take(MAX_BACKGROUND))
                    put("motivation", input.motivation.trim().take(MAX_LONG))
                })
            })
            put("personality", JSONObject().apply {
                put("personality", input.personality.trim().take(MAX_LONG))
                put("personality_traits", JSONArray(cleanList(input.personalityTraits, MAX_ITEM, MAX_ITEMS)))
                put("topics", JSONArray(cleanList(input.topics, MAX_ITEM, MAX_ITEMS)))
                put("default_doctor_call", input.doctorCall.trim().take(MAX_ITEM))
            })
            put("facts", JSONArray(cleanList(input.facts, MAX_ITEM, MAX_ITEMS)))
            put("style", JSONObject().apply {
                put("style_summary", input.styleSummary.trim().take(MAX_LONG))
                put("few_shot_quotes", JSONArray(cleanList(input.quotes, MAX_ITEM, MAX_ITEMS)))
            })
        }
        // Blank events are filtered before the cap, so skipped rows do not use up slots: with 60
        // entries of which 5 are blank, the first 50 of the other 55 are kept. takeIf leaves the
        // key out entirely rather than writing an empty array.
        input.timeline.filter { it.event.isNotBlank() }.take(MAX_ITEMS).takeIf { it.isNotEmpty() }?.let { entries ->
            root.put("timeline_experience", JSONArray(entries.map { entry ->
                JSONObject().apply {
                    put("time", entry.time.trim().take(MAX_ITEM))
                    put("event", entry.event.trim().take(MAX_ITEM))
                }
            }))
        }
        // The test runs on raw fields, so a relation whose target is only spaces but whose
        // description has text is kept, with target written as "".
        input.relationships.filter { it.target.isNotBlank() || it.description.isNotBlank() }.take(MAX_ITEMS).takeIf { it.isNotEmpty() }?.let { relations ->
            root.put("relationships", JSONArray(relations.map { relation ->
                JSONObject().apply {
                    put("target", relation.target.trim().take(MAX_SHORT))
                    put("relation_type", relation.relationType.trim().take(MAX_SHORT))
                    put("description", relation.description.trim().take(MAX_ITEM))
                }
            }))
        }
        // Keys are trimmed and truncated before use as property names. Two forms that end up with
        // the same key, such as "a" and " a ", collide, and the later put replaces the earlier
        // one.
        input.skins.filter { it.key.isNotBlank() }.take(MAX_SKINS).takeIf { it.isNotEmpty() }?.let { skins ->
            root.put("skin", JSONObject().apply {
                skins.forEach { form ->
                    put(form.key.trim().take(MAX_ITEM), JSONObject().apply {
                        put("appearance", JSONObject().apply {
                            put("race_features", form.raceFeatures.trim().take(MAX_ITEM))
                            put("face", form.face.trim().take(MAX_ITEM))
                            put("hair", form.hair.trim().take(MAX_ITEM))
                            put("eyes", form.eyes.trim().take(MAX_ITEM))
                        })
                        put("body_type", form.bodyType.trim().take(MAX_ITEM))
                        put("clothing", JSONObject().apply {
                            put("overall_style", form.overallStyle.trim().take(MAX_ITEM))
                            // splitList turns text such as "红、黑, 白" into ["红","黑","白"].
                            put("main_colors", JSONArray(splitList(form.mainColors, MAX_ITEMS)))
                            put("upper_body", form.upperBody.trim().take(MAX_ITEM))
                            put("chest_fit", form.chestFit.trim().take(MAX_ITEM))
                            put("lower_body", form.lowerBody.trim().take(MAX_ITEM))
                            put("legwear", form.legwear.trim().take(MAX_ITEM))
                            // Each non-empty line of the accessories text becomes one array item.
                            put("accessories", JSONArray(cleanLines(form.accessories, MAX_ITEMS)))
                        })
                    })
                }
            })
        }
        // The output is pretty-printed with two-space indentation.
        return root.toString(2)
    }

    /**
     * No length caps are applied here; only entityId and nameCn are trimmed, so other strings come
     * back as stored until build cleans them again.
     */
    fun read(packJson: String): Input {
        // Text that is not valid JSON, or whose top level is not an object, gives an all-empty
        // Input instead of an exception.
        val root = runCatching { JSONObject(packJson) }.getOrNull() ?: return Input()
        val profile = root.optJSONObject("profile")
        val personality = root.optJSONObject("personality")
        val style = root.optJSONObject("style")
        return Input(
            entityId = root.optString("entity_id").trim().ifBlank {
                profile?.optString("entity_id").orEmpty().trim()
            },
            nameCn = profile?.optString("name_cn").orEmpty().trim(),
            race = profile?.optJSONObject("base_info")?.optString("race").orEmpty(),
            operatorClass = profile?.optJSONObject("base_info")?.optString("class").orEmpty(),
            branch = profile?.optJSONObject("base_info")?.optString("branch").orEmpty(),
            faction = profile?.optJSONObject("base_info")?.optString("faction").orEmpty(),
            profileSummary = profile?.optJSONObject("background")?.optString("summary").orEmpty(),
            motivation = profile?.optJSONObject("background")?.optString("motivation").orEmpty(),
            personality = personality?.optString("personality").orEmpty(),
            personalityTraits = personality?.optJSONArray("personality_traits").toStringList(),
            topics = personality?.optJSONArray("topics").toStringList(),
            doctorCall = personality?.optString("default_doctor_call").orEmpty(),
            styleSummary = style?.optString("style_summary").orEmpty(),
            quotes = style?.optJSONArray("few_shot_quotes").toStringList(),
            facts = root.optJSONArray("facts").toStringList(),
            timeline = root.optJSONArray("timeline_experience")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { obj ->
                        TimelineEntry(obj.optString("time"), obj.optString("event"))
                    }
                }
            }.orEmpty(),
            relationships = root.optJSONArray("relationships")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { obj ->
                        Relation(obj.optString("target"), obj.optString("relation_type"), obj.optString("description"))
                    }
                }
            }.orEmpty(),
            skins = root.optJSONObject("skin")?.let { skin ->
                skin.keys().asSequence().map { key ->
                    val form = skin.optJSONObject(key) ?: JSONObject()
                    // When a form has no appearance or clothing object, these are null and the
                    // fields they feed fall back to empty strings through orEmpty.
                    val appearance = form.optJSONObject("appearance")
                    val clothing = form.optJSONObject("clothing")
                    SkinForm(
                        key = key,
                        bodyType = form.optString("body_type"),
                        raceFeatures = appearance?.optString("race_features").orEmpty(),
                        face = appearance?.optString("face").orEmpty(),
                        hair = appearance?.optString("hair").orEmpty(),
                        eyes = appearance?.optString("eyes").orEmpty(),
                        overallStyle = clothing?.optString("overall_style").orEmpty(),
                        mainColors = clothing?.optJSONArray("main_colors").toStringList().joinToString("、"),
                        upperBody = clothing?.optString("upper_body").orEmpty(),
                        chestFit = clothing?.optString("chest_fit").orEmpty(),
                        lowerBody = clothing?.optString("lower_body").orEmpty(),
                        legwear = clothing?.optString("legwear").orEmpty(),
                        accessories = clothing?.optJSONArray("accessories").toStringList().joinToString("\n"),
                    )
                }.toList()
            }.orEmpty(),
        )
    }

    /**
     * Trims each line and drops the empty ones, so "a\n\n  b " gives ["a","b"].
     */
    fun lines(text: String): List<String> =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Items are trimmed and truncated before the empty check, and the count cap comes last, so
     * whitespace-only items never take a slot.
     */
    private fun cleanList(items: List<String>, maxLength: Int, maxCount: Int): List<String> =
        items.asSequence()
            .map { it.trim().take(maxLength) }
            .filter { it.isNotEmpty() }
            .take(maxCount)
            .toList()

    /**
     * The delimiters are the ideographic comma, full-width and ASCII commas and semicolons, and
     * newline. Each piece is capped at MAX_ITEM characters.
     */
    private fun splitList(text: String, maxCount: Int): List<String> =
        text.split('、', '，', ',', ';', '；', '\n')
            .map { it.trim().take(MAX_ITEM) }
            .filter { it.isNotEmpty() }
            .take(maxCount)

    /**
     * The count cap is applied after empty lines are removed, and each line is cut to MAX_ITEM
     * characters.
     */
    private fun cleanLines(text: String, maxCount: Int): List<String> =
        lines(text).map { it.take(MAX_ITEM) }.take(maxCount)

    /**
     * The nullable receiver lets callers pass an optJSONArray result straight in, and a missing
     * array gives an empty list.
     */
    private fun org.json.JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        // optString turns an absent element into "". Blank results are then dropped, so indexes in
        // the result may not match those in the array.
        return (0 until length()).mapNotNull { index ->
            optString(index).trim().takeIf { it.isNotEmpty() }
        }
    }

    /**
     * All limits are character counts applied through take. MAX_ITEMS caps each list, and
     * MAX_SKINS caps how many skin forms are written.
     */
    private const val MAX_ID = 32
    private const val MAX_NAME = 40
    private const val MAX_SHORT = 60
    private const val MAX_ITEM = 300
    private const val MAX_BACKGROUND = 2000
    private const val MAX_LONG = 1500
    private const val MAX_ITEMS = 50
    private const val MAX_SKINS = 20
}
