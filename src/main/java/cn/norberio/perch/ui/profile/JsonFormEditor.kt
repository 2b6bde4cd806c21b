/*
 * Renders a JSON document as a nested, collapsible edit form, and every edit goes out through
 * callbacks rather than changing the JSONObject. JsonFormEditor walks the top-level keys and wraps
 * each object or array in a SectionCard. ObjectFields and ArrayFields then recurse, and each
 * scalar ends in LeafField, which picks a read-only panel, a switch, a slider, a number box or a
 * text box. Each widget reports changes as onSet(path, value), where the path lists object keys
 * and array indexes as strings. ArrayFields sends add and delete requests to onAddItem and
 * onRequestRemove with the array's own path. The form only reflects an edit after the caller
 * updates the JSON and recomposes with the new root. Keys in LOCKED_LEAF_KEYS and
 * LOCKED_ARRAY_KEYS are shown read-only at any depth.
 */
package cn.norberio.perch.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkSlider
import cn.norberio.perch.ui.components.ArkSwitch
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkRectShape
import cn.norberio.perch.ui.theme.perchMono
import cn.norberio.perch.ui.theme.perchSans

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Top-level keys in this list come first, in list order; orderedKeys puts any other key after
 * them, sorted alphabetically.
 */
private val TOP_ORDER = listOf(
    "profile", "personality", "relationships",
    "timeline_experience", "skin", "facts", "style",
)

/**
 * Applies at every depth below the top level, with the same rule for unlisted keys. A key's
 * position is the same whatever object it appears in.
 */
private val NESTED_ORDER = listOf(
    "entity_id", "name_cn", "aliases", "base_info", "background",
    "race", "class", "branch", "faction", "summary", "motivation",
    "personality", "personality_traits", "topics",
    "default_tags", "default_doctor_call", "target", "relation_type",
    "description", "time", "event",
    "appearance", "body_type", "clothing", "race_features", "face",
    "hair", "eyes", "overall_style", "main_colors",
    "upper_body", "chest_fit", "lower_body", "legwear", "accessories",
    "style_summary", "few_shot_quotes", "params",
)

/**
 * Matched on the leaf's own key, not its full path, so a number under any of these keys at any
 * depth gets a slider bounded by this range. Any other number gets a free text box.
 */
private val PARAM_RANGES: Map<String, ClosedFloatingPointRange<Float>> =
    mapOf(
        "reply_speed" to 0f..3f,
        "formality" to 0f..1f,
        "emotional_intensity" to 0f..1f,
        "exclamation_frequency" to 0f..1f,
        "question_frequency" to 0f..1f,
        "voice_speed" to 0f..2f,
        "voice_volume" to 0f..1f,
    )

/** 节点 path 由对象 key 与数组下标混合组成，直接作为 [onSet] 的 path。 */
@Composable
fun JsonFormEditor(
    root: JSONObject,
    onSet: (List<String>, Any?) -> Unit,
    onAddItem: (List<String>) -> Unit,
    onRequestRemove: (path: List<String>, index: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Top-level objects and arrays start collapsed, and their children start at depth 1. A
    // top-level scalar is drawn as a bare field with no card around it.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val topKeys = orderedKeys(root, TOP_ORDER)
        for (k in topKeys) {
            val v = root.opt(k)
            when (v) {
                is JSONObject -> SectionCard(label(k), defaultExpanded = false) {
                    ObjectFields(v, listOf(k), 1, onSet, onAddItem, onRequestRemove)
                }

                is JSONArray -> SectionCard(label(k), defaultExpanded = false) {
                    // Locking is decided by the array's key alone. A locked array shows only its
                    // joined text and offers no add or delete.
                    ArrayFields(v, listOf(k), 1, onSet, onAddItem, onRequestRemove, LOCKED_ARRAY_KEYS.contains(k))
                }

                else -> LeafField(k, label(k), v, listOf(k), onSet, locked = k in LOCKED_LEAF_KEYS)
            }
        }
    }
}

/**
 * Depth sets the spacing here and the indent and styling of SubSection. Each level adds one, and
 * the children of a top-level section are at depth 1.
 */
@Composable
private fun ObjectFields(
    obj: JSONObject,
    path: List<String>,
    depth: Int,
    onSet: (List<String>, Any?) -> Unit,
    onAddItem: (List<String>) -> Unit,
    onRequestRemove: (List<String>, Int) -> Unit,
) {
    // Levels at depth 1 or less use 8 dp gaps, and deeper levels use 6 dp.
    Column(verticalArrangement = Arrangement.spacedBy(if (depth <= 1) 8.dp else 6.dp)) {
        val keys = orderedKeys(obj, NESTED_ORDER)
        for (k in keys) {
            val v = obj.opt(k)
            val childPath = path + k
            val lbl = label(k)
            // Anything that is neither an object nor an array, including booleans, numbers and
            // strings, falls through to LeafField, which chooses its widget from the runtime type.
            when (v) {
                is JSONObject -> SubSection(lbl, depth) {
                    ObjectFields(v, childPath, depth + 1, onSet, onAddItem, onRequestRemove)
                }

                is JSONArray -> SubSection(lbl, depth) {
                    ArrayFields(
                        v,
                        childPath,
                        depth + 1,
                        onSet,
                        onAddItem,
                        onRequestRemove,
                        locked = k in LOCKED_ARRAY_KEYS,
                    )
                }

                else -> LeafField(k, lbl, v, childPath, onSet, locked = k in LOCKED_LEAF_KEYS)
            }
        }
    }
}

/**
 * Indent grows 8 dp per level past the first and stops at 24 dp. For example, depth 2 gives 8 dp,
 * and depth 5 or deeper gives 24 dp.
 */
@Composable
private fun ArrayFields(
    array: JSONArray,
    path: List<String>,
    depth: Int,
    onSet: (List<String>, Any?) -> Unit,
    onAddItem: (List<String>) -> Unit,
    onRequestRemove: (List<String>, Int) -> Unit,
    /** aliases 等锁定字段：只读展示，不提供增删 */
    locked: Boolean = false,
) {
    val ark = ArkTheme.colors
    val indent = (depth - 1).coerceAtMost(3) * 8
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A locked array shows its trimmed, non-blank items joined with "、", or "（空）" when none
        // remain, followed by a warning line.
        if (locked) {
            Text(
                text = array.toStringList().joinToString("、").ifBlank { "（空）" },
                color = ark.ink2,
                style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp),
                modifier = Modifier.padding(start = indent.dp),
            )
            Text("不可修改（影响全局检索）", color = ark.danger, style = TextStyle(fontSize = 10.sp, fontFamily = perchSans), modifier = Modifier.padding(start = indent.dp))
            // Returning here also skips the add button, so a locked array cannot grow.
            return@Column
        }
        for (i in 0 until array.length()) {
            val item = array.opt(i)
            // Indexes become path strings, so a field inside the first relationship gets a path
            // like ["relationships", "0", "target"].
            val childPath = path + i.toString()
            if (item is JSONObject) {
                ArkListCard(modifier = Modifier.padding(start = indent.dp), accent = ark.primary) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "第 ${i + 1} 项",
                            modifier = Modifier.weight(1f),
                            color = ark.primary,
                            style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.1.em, fontFamily = perchSans),
                        )
                        // The delete request carries the array path and the index, not the element
                        // path. The caller must remove item i from the array at that path.
                        ArkTextAction("删除", onClick = { onRequestRemove(path, i) }, color = ark.danger)
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    ObjectFields(item, childPath, depth + 1, onSet, onAddItem, onRequestRemove)
                }
            } else {
                Row(
                    modifier = Modifier.padding(start = indent.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The array's own key is passed as the leaf key, so PARAM_RANGES applies to
                    // numbers inside an array named like a parameter. The empty label hides the
                    // header, and array elements are never locked individually.
                    LeafField(path.last(), "", item, childPath, onSet, modifier = Modifier.weight(1f))
                    Spacer(modifier = Modifier.width(8.dp))
                    ArkTextAction("删除", onClick = { onRequestRemove(path, i) }, color = ark.danger)
                }
            }
        }
        // Only the array path is sent, so the caller decides what value the new item starts with.
        ArkTextAction("＋ 添加一项", onClick = { onAddItem(path) })
    }
}

/**
 * The locked check comes first, so a locked boolean or number is shown as plain text and never
 * reaches the switch, slider or number box.
 */
@Composable
private fun LeafField(
    key: String,
    label: String,
    value: Any?,
    path: List<String>,
    onSet: (List<String>, Any?) -> Unit,
    modifier: Modifier = Modifier,
    /** entity_id / name_cn / race / class / branch / faction 等锁定字段：只读展示 */
    locked: Boolean = false,
) {
    val ark = ArkTheme.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        if (label.isNotBlank()) {
            Text(label, color = ark.ink3, style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.12.em, fontFamily = perchSans))
            Spacer(modifier = Modifier.height(4.dp))
        }

        when {
            locked -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .arkPanel(arkRectShape, ark.surface2, ark.hair, ArkDimens.hairline)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    // A null value becomes an empty string and then "（空）". Long values are cut to
                    // two lines with an ellipsis.
                    Text(
                        text = (value?.toString() ?: "").ifBlank { "（空）" },
                        color = ark.ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp),
                    )
                    Text("不可修改（影响全局索引）", color = ark.danger, style = TextStyle(fontSize = 10.sp, fontFamily = perchSans))
                }
            }
            value is Boolean -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (value) "是" else "否",
                        color = ark.ink2,
                        style = TextStyle(fontSize = 12.sp, fontFamily = perchSans),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    ArkSwitch(
                        checked = value,
                        onCheckedChange = { v -> onSet(path, v) },
                    )
                }
            }

            value is Number -> {
                // Only a number whose key has a range gets a slider. Every other number uses the
                // text box, with no bounds.
                val range = PARAM_RANGES[key]
                if (range != null) {
                    SliderField(value, range, path, onSet)
                } else {
                    NumberField(value, path, onSet)
                }
            }

            else -> {
                // A null value is edited as an empty string, and any edit writes a String back to
                // that path.
                StringField(value?.toString() ?: "", path, onSet)
            }
        }
    }
}

@Composable
private fun StringField(s: String, path: List<String>, onSet: (List<String>, Any?) -> Unit) {
    // The field switches form as the text changes. Typing the 41st character, or any newline,
    // turns it into a box of up to eight lines, and shortening the text below that switches it
    // back.
    val multiline = s.length > 40 || s.contains('\n')
    // The shown value is the incoming string, not local state, so typed text appears only after
    // the caller stores it and recomposes.
    ArkTextField(
        value = s,
        onValueChange = { v -> onSet(path, v) },
        label = "",
        modifier = Modifier.fillMaxWidth(),
        singleLine = !multiline,
        maxLines = if (multiline) 8 else 1,
    )
}

/**
 * Keeps its own text state so that input which does not parse yet stays on screen while the stored
 * value stays unchanged.
 */
@Composable
private fun NumberField(num: Number, path: List<String>, onSet: (List<String>, Any?) -> Unit) {
    // The text resets when the stored value changes to a number the text does not already parse
    // to, while keeping partial input such as "1." or "-" that does not parse yet.
    val text = remember { mutableStateOf(num.toString()) }
    // The check compares the values as doubles. If the text is "1.0" and the value is the Int 1,
    // they compare equal, so the user's text is kept and not replaced with "1".
    remember(num) { if (text.value.toDoubleOrNull() != num.toDouble()) text.value = num.toString() }
    ArkTextField(
        value = text.value,
        onValueChange = { v ->
            text.value = v
            // 按输入文本形态传 Int / Double，无法解析时不写回
            val asInt = v.toIntOrNull()
            if (asInt != null) {
                // Text that parses as an Int is sent as an Int, so "3" is stored as 3, not 3.0.
                onSet(path, asInt)
            } else {
                // Text that is not a valid Int falls back to Double. For example, "3.5" gives 3.5,
                // and "3000000000" overflows Int and is sent as 3.0E9. Text such as "" or "-"
                // sends nothing.
                val asDouble = v.toDoubleOrNull()
                if (asDouble != null) onSet(path, asDouble)
            }
        },
        label = "",
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
private fun SliderField(
    num: Number,
    range: ClosedFloatingPointRange<Float>,
    path: List<String>,
    onSet: (List<String>, Any?) -> Unit,
) {
    val ark = ArkTheme.colors
    // The state is rebuilt whenever the stored number changes and is clamped into the range. A
    // stored 5 with range 0..1 displays as 1, but it is not written back until the slider moves.
    val value = remember(num) {
        mutableFloatStateOf(num.toFloat().coerceIn(range.start, range.endInclusive))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each move is rounded to two decimals before it is stored and sent. For example, 0.456
        // becomes 45.6, rounds to 46, and is stored as 0.46. Values are sent as Float.
        ArkSlider(
            value = value.floatValue,
            onValueChange = { v ->
                val rounded = (v * 100).roundToInt() / 100f
                value.floatValue = rounded
                onSet(path, rounded)
            },
            valueRange = range,
            modifier = Modifier.weight(1f),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            "%.2f".format(value.floatValue),
            modifier = Modifier.width(42.dp),
            style = TextStyle(color = ark.primary, fontSize = 11.sp, fontFamily = perchMono),
        )
    }
}

/**
 * defaultExpanded is read only on first composition, and after that only clicks on the header
 * toggle the state.
 */
@Composable
private fun SectionCard(
    title: String,
    defaultExpanded: Boolean,
    content: @Composable () -> Unit,
) {
    val ark = ArkTheme.colors
    val expanded = remember { mutableStateOf(defaultExpanded) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .arkPanel(arkRectShape, ark.surface, ark.hair, ArkDimens.hairline)
            .padding(12.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded.value = !expanded.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = ark.ink,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.06.em, fontFamily = perchSans),
            )
            Text(
                if (expanded.value) "收起" else "展开",
                color = ark.ink3,
                style = TextStyle(fontSize = 10.sp, letterSpacing = 0.1.em, fontFamily = perchSans),
            )
        }
        // Content exists only while the card is expanded. Collapsing drops any remembered state
        // inside it, such as half-typed NumberField text.
        if (expanded.value) {
            Spacer(modifier = Modifier.height(10.dp))
            content()
        }
    }
}

/**
 * Always starts collapsed. The indent is 10 dp per level past the first and stops at 30 dp, so
 * depth 1 gives 0 dp and depth 3 gives 20 dp.
 */
@Composable
private fun SubSection(title: String, depth: Int, content: @Composable () -> Unit) {
    val ark = ArkTheme.colors
    val expanded = remember { mutableStateOf(false) }
    val indent = (depth - 1).coerceAtMost(3) * 10
    // Only depth 1 or less gets the primary accent and a bold 12 sp title. Deeper levels get a
    // strong hairline accent and a normal 11 sp title.
    val accent = if (depth <= 1) ark.primary else ark.hairStrong
    Column(
        modifier = Modifier
            .padding(start = indent.dp)
            .fillMaxWidth(),
    ) {
        ArkListCard(accent = accent) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded.value = !expanded.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = if (depth <= 1) ark.primary else ark.ink,
                    style = TextStyle(fontSize = (if (depth <= 1) 12 else 11).sp, fontWeight = if (depth <= 1) FontWeight.Bold else FontWeight.Normal, letterSpacing = 0.06.em, fontFamily = perchSans),
                )
                Text(
                    if (expanded.value) "收起" else "展开",
                    color = ark.ink3,
                    style = TextStyle(fontSize = 10.sp, letterSpacing = 0.1.em, fontFamily = perchSans),
                )
            }
            if (expanded.value) {
                Spacer(modifier = Modifier.height(6.dp))
                content()
            }
        }
    }
}

/** 仅展示用中文标签，保持 key 不变。 */
private val LABELS: Map<String, String> = mapOf(
    "profile" to "基础档案",
    "entity_id" to "实体 ID",
    "name_cn" to "中文名",
    "aliases" to "别名",
    "base_info" to "基础信息",
    "race" to "种族",
    "class" to "职业",
    "branch" to "分支",
    "faction" to "阵营",
    "background" to "背景",
    "summary" to "摘要",
    "motivation" to "动机",
    "personality" to "性格",
    "personality_traits" to "性格标签",
    "topics" to "话题",
    "default_tags" to "默认标签",
    "default_doctor_call" to "对博士的称呼",
    "relationships" to "关系网",
    "target" to "对象",
    "relation_type" to "关系",
    "description" to "描述",
    "timeline_experience" to "时间线",
    "time" to "时间",
    "event" to "事件",
    "skin" to "立绘",
    "appearance" to "外貌",
    "race_features" to "种族特征",
    "face" to "面部",
    "hair" to "头发",
    "eyes" to "眼睛",
    "body_type" to "体型",
    "clothing" to "着装",
    "overall_style" to "整体风格",
    "main_colors" to "主色",
    "upper_body" to "上装",
    "chest_fit" to "胸部",
    "lower_body" to "下装",
    "legwear" to "腿部",
    "accessories" to "配饰",
    "facts" to "关键事实",
    "style" to "说话风格",
    "style_summary" to "风格摘要",
    "few_shot_quotes" to "示例台词",
    "params" to "模型参数",
    "reply_speed" to "回复速度（数值越高，回复越紧凑、越少寒暄）",
    "formality" to "正式程度（数值越高，措辞越正式、敬语越多）",
    "emotional_intensity" to "情绪强度（数值越高，情绪表达越浓烈）",
    "exclamation_frequency" to "感叹频率（数值越高，感叹句越多）",
    "question_frequency" to "反问频率（数值越高，越常以提问回应）",
    "voice_speed" to "语速（数值越高，说话越快）",
    "voice_volume" to "音量（数值越高，说话越响亮）",
)

/** 影响全局检索的字段，前端只读。 */
private val LOCKED_LEAF_KEYS: Set<String> = setOf("entity_id", "name_cn", "race", "branch", "faction", "class")
/**
 * Like LOCKED_LEAF_KEYS, this matches the key at any depth, but only for arrays. Elements inside a
 * locked array are never shown as separate fields.
 */
private val LOCKED_ARRAY_KEYS: Set<String> = setOf("aliases")

/**
 * A key without a label is shown as the raw key.
 */
private fun label(key: String): String = LABELS[key] ?: key

/**
 * Items are read with optString and trimmed, and blank ones are dropped. The displayed list can
 * therefore be shorter than the array.
 */
private fun JSONArray.toStringList(): List<String> {
    val out = mutableListOf<String>()
    for (i in 0 until length()) {
        val s = optString(i).trim()
        if (s.isNotBlank()) out.add(s)
    }
    return out
}

private fun orderedKeys(obj: JSONObject, order: List<String>): List<String> {
    val keys = obj.keys().asSequence().toList()
    // The first sort key is the key's position in order, and unlisted keys get order.size so they
    // sort after every listed key. Ties are broken by plain string order. For example, keys zeta,
    // name_cn, alpha and entity_id with NESTED_ORDER sort as entity_id, name_cn, alpha, zeta.
    return keys.sortedWith(compareBy({ order.indexOf(it).let { i -> if (i < 0) order.size else i } }, { it }))
}
