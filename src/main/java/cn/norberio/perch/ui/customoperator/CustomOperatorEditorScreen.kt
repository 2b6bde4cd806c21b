/*
 * Renders the custom-operator form as a stateless screen. Every field shows a value from the
 * passed UI state, and every edit, add, remove, slider move, avatar pick, save and back goes out
 * through a callback, so the screen keeps no form data of its own. While the state reports
 * loading, only a spinner appears in the content area and saving is disabled. While saving, the
 * save button is disabled and relabelled. Timeline entries, relationships and portraits are
 * addressed by their position in the current list, so an index passed to a callback refers to the
 * list as it was last drawn. Private helpers give each section a titled card, each plain field its
 * error text, each list item a delete header and each number a labelled slider.
 */
package cn.norberio.perch.ui.customoperator

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.components.ArkButton
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkSlider
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.components.OperatorImage
import cn.norberio.perch.ui.theme.ArkTheme
import coil3.compose.AsyncImage
import kotlin.math.roundToInt

/**
 * 自定义干员编辑器：基本档案、性格与说话风格、时间线、关系、立绘特征、头像、初始状态与回复节奏，
 * 最后保存。字段值全部来自 [state]，每次修改经回调交给 ViewModel；保存成功后由导航层
 * （NavigateToSavedOperator）打开该干员的档案页。
 */
@Composable
fun CustomOperatorEditorScreen(
    state: CustomOperatorEditorUiState,
    onTextChange: (EditorField, String) -> Unit,
    onAvatarPicked: (Uri) -> Unit,
    onTimelineChange: (Int, TimelineField, String) -> Unit,
    onAddTimeline: () -> Unit,
    onRemoveTimeline: (Int) -> Unit,
    onRelationChange: (Int, RelationField, String) -> Unit,
    onAddRelation: () -> Unit,
    onRemoveRelation: (Int) -> Unit,
    onSkinChange: (Int, SkinField, String) -> Unit,
    onAddSkin: () -> Unit,
    onRemoveSkin: (Int) -> Unit,
    onReplyCountChange: (Int) -> Unit,
    onReplyCountWeightChange: (Float) -> Unit,
    onReplyLengthLevelChange: (Int) -> Unit,
    onReplyLengthWeightChange: (Float) -> Unit,
    onDismissNotice: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = ArkTheme.colors
    // The context is used only to resolve stored avatar paths through OperatorImage.resolve.
    val context = LocalContext.current
    // 取消选择时回调给出 null，不触发更换。
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onAvatarPicked(uri)
    }
    // The bottom bar stays pinned while the form scrolls, so the notice and the save button are
    // visible at any scroll position.
    Scaffold(
        topBar = {
            ArkTopBar(
                title = if (state.isNew) "新建自定义干员" else "编辑自定义干员",
                subtitle = "CUSTOM OPERATOR",
                navigation = { ArkIconButton("返回", onBack) },
            )
        },
        bottomBar = {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // The notice row appears only while the state carries a non-null notice. Tapping
                // the action only calls onDismissNotice, and the row goes away only once the
                // state's notice is cleared.
                state.notice?.let { notice ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(notice, Modifier.weight(1f), color = colors.ink2, fontSize = 12.sp)
                        ArkTextAction("知道了", onDismissNotice)
                    }
                }
                // Save is disabled during loading as well as during saving. This blocks a second
                // save while one is in flight, and any save before loading finishes.
                ArkButton(
                    text = if (state.saving) "保存中…" else "保存",
                    onClick = onSave,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.saving && !state.isLoading,
                )
            }
        },
    ) { padding ->
        if (state.isLoading) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning from the content lambda early means the form below is never composed while
            // loading, though the top and bottom bars still show.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each EditorText looks up its own validation error by its EditorField key. The
            // message under a field therefore depends only on the state's errors map, not on the
            // order of fields here.
            EditorSection("基本档案") {
                // 已有干员的标识符不能再改：保存总是写回原 id。
                EditorText(state, EditorField.ENTITY_ID, "英文名 / ID *", state.entityId, onTextChange, enabled = state.isNew)
                // The message appears only when present. It uses the danger colour when idBlocked
                // is true and a muted colour otherwise, so one slot carries both blocking and
                // informational text.
                state.idMessage?.let {
                    Text(it, color = if (state.idBlocked) colors.danger else colors.ink3, fontSize = 11.sp)
                }
                EditorText(state, EditorField.NAME_CN, "中文名 *", state.nameCn, onTextChange)
                EditorText(state, EditorField.RACE, "种族 *", state.race, onTextChange)
                EditorText(state, EditorField.OPERATOR_CLASS, "职业 *", state.operatorClass, onTextChange)
                EditorText(state, EditorField.BRANCH, "分支", state.branch, onTextChange)
                EditorText(state, EditorField.FACTION, "阵营 *", state.faction, onTextChange)
                EditorText(state, EditorField.PROFILE, "背景故事 *", state.profile, onTextChange, singleLine = false)
            }
            EditorSection("头像") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A null or blank model shows a placeholder label in the 64dp box instead of
                    // an image.
                    val model = state.avatarModel
                    Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                        if (model.isNullOrBlank()) {
                            Text("无头像", color = colors.ink3, fontSize = 11.sp)
                        } else {
                            // Crop fills the whole square box, cutting off the edges of pictures
                            // that are not square.
                            AsyncImage(
                                // 刚选的图片是 content uri，已保存的头像是相对路径。
                                model = if (model.contains("://")) model else OperatorImage.resolve(model, context),
                                contentDescription = "头像",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                    // The picker is limited to images. Its result arrives in the launcher callback
                    // defined above, not here.
                    ArkButton(
                        text = "选择头像",
                        onClick = { avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        primary = false,
                    )
                }
            }
            EditorSection("性格与说话") {
                EditorText(state, EditorField.MOTIVATION, "动机", state.motivation, onTextChange, singleLine = false)
                EditorText(state, EditorField.PERSONALITY, "性格", state.personality, onTextChange, singleLine = false)
                EditorText(state, EditorField.TRAITS, "性格标签（每行一条）", state.traitsText, onTextChange, singleLine = false)
                EditorText(state, EditorField.TOPICS, "常聊话题（每行一条）", state.topicsText, onTextChange, singleLine = false)
                EditorText(state, EditorField.DOCTOR_CALL, "对博士的称呼", state.doctorCall, onTextChange)
                EditorText(state, EditorField.STYLE, "说话风格", state.style, onTextChange, singleLine = false)
                EditorText(state, EditorField.QUOTES, "台词示例（每行一条）", state.quotesText, onTextChange, singleLine = false)
                EditorText(state, EditorField.FACTS, "设定事实（每行一条）", state.factsText, onTextChange, singleLine = false)
            }
            EditorSection("时间线") {
                // The position from forEachIndexed goes to every change and remove callback, so
                // edits find their entry by index. After a removal, later entries move down one
                // index on the next draw.
                state.timeline.forEachIndexed { index, entry ->
                    ItemHeader("经历 ${index + 1}") { onRemoveTimeline(index) }
                    ArkTextField(entry.time, { onTimelineChange(index, TimelineField.TIME, it) }, "时间", Modifier.fillMaxWidth())
                    ArkTextField(entry.event, { onTimelineChange(index, TimelineField.EVENT, it) }, "事件", Modifier.fillMaxWidth(), singleLine = false)
                }
                ArkTextAction("添加经历", onAddTimeline)
            }
            EditorSection("关系") {
                state.relationships.forEachIndexed { index, relation ->
                    ItemHeader("关系 ${index + 1}") { onRemoveRelation(index) }
                    ArkTextField(relation.target, { onRelationChange(index, RelationField.TARGET, it) }, "对象", Modifier.fillMaxWidth())
                    ArkTextField(relation.relationType, { onRelationChange(index, RelationField.TYPE, it) }, "关系类型", Modifier.fillMaxWidth())
                    ArkTextField(relation.description, { onRelationChange(index, RelationField.DESCRIPTION, it) }, "描述", Modifier.fillMaxWidth(), singleLine = false)
                }
                ArkTextAction("添加关系", onAddRelation)
            }
            EditorSection("立绘特征") {
                state.skins.forEachIndexed { index, skin ->
                    ItemHeader(skin.key.ifBlank { "立绘 ${index + 1}" }) { onRemoveSkin(index) }
                    // Each entry pairs a SkinField with its label and current value, so the single
                    // loop below draws all thirteen inputs in this order. A new portrait field
                    // needs a pair here to appear on screen.
                    val fields = listOf(
                        SkinField.KEY to ("名称" to skin.key),
                        SkinField.BODY_TYPE to ("体型" to skin.bodyType),
                        SkinField.RACE_FEATURES to ("种族特征" to skin.raceFeatures),
                        SkinField.FACE to ("面部" to skin.face),
                        SkinField.HAIR to ("头发" to skin.hair),
                        SkinField.EYES to ("眼睛" to skin.eyes),
                        SkinField.OVERALL_STYLE to ("整体风格" to skin.overallStyle),
                        SkinField.MAIN_COLORS to ("主色" to skin.mainColors),
                        SkinField.UPPER_BODY to ("上装" to skin.upperBody),
                        SkinField.CHEST_FIT to ("胸部" to skin.chestFit),
                        SkinField.LOWER_BODY to ("下装" to skin.lowerBody),
                        SkinField.LEGWEAR to ("腿部" to skin.legwear),
                        SkinField.ACCESSORIES to ("配饰" to skin.accessories),
                    )
                    // Every portrait input is single-line, unlike the timeline event and the
                    // relationship description.
                    fields.forEach { (field, labelValue) ->
                        ArkTextField(labelValue.second, { onSkinChange(index, field, it) }, labelValue.first, Modifier.fillMaxWidth())
                    }
                }
                ArkTextAction("添加立绘", onAddSkin)
            }
            EditorSection("初始状态") {
                EditorText(state, EditorField.INITIAL_MOOD, "初始心情", state.initialMood, onTextChange)
                EditorText(state, EditorField.INITIAL_STATUS, "初始状态", state.initialStatus, onTextChange, singleLine = false)
            }
            EditorSection("回复节奏") {
                // The slider reports floats, and roundToInt turns, for example, 7.6 into 8. The
                // value passed to onReplyCountChange is therefore always a whole number.
                ValueSlider("每轮回复条数", state.replyCount.toString(), state.replyCount.toFloat(), 1f..16f) {
                    onReplyCountChange(it.roundToInt())
                }
                // Weights are passed on as raw floats and only the label is formatted to two
                // decimals, so 0.5 shows as "0.50". The format uses the default locale, so the
                // decimal mark can differ.
                ValueSlider("条数权重", "%.2f".format(state.replyCountWeight), state.replyCountWeight, 0f..1f, onReplyCountWeightChange)
                // The length level is rounded the same way over the range 0 to 7, eight positions
                // in all.
                ValueSlider("回复长度档位", state.replyLengthLevel.toString(), state.replyLengthLevel.toFloat(), 0f..7f) {
                    onReplyLengthLevelChange(it.roundToInt())
                }
                ValueSlider("长度权重", "%.2f".format(state.replyLengthWeight), state.replyLengthWeight, 0f..1f, onReplyLengthWeightChange)
            }
        }
    }
}

/**
 * Draws the section title in a card. The body goes into an inner column with 6dp spacing, tighter
 * than the 12dp between sections.
 */
@Composable
private fun EditorSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    ArkListCard {
        Text(title, color = ArkTheme.colors.ink, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** 单字段输入框；该字段的校验错误显示在框下。 */
@Composable
private fun EditorText(
    state: CustomOperatorEditorUiState,
    field: EditorField,
    label: String,
    value: String,
    onTextChange: (EditorField, String) -> Unit,
    singleLine: Boolean = true,
    enabled: Boolean = true,
) {
    // A field counts as in error only while the errors map has an entry for it. The same text
    // becomes the supporting line, so removing the entry clears both the error styling and the
    // message.
    val error = state.errors[field]
    ArkTextField(
        value = value,
        onValueChange = { onTextChange(field, it) },
        label = label,
        modifier = Modifier.fillMaxWidth(),
        singleLine = singleLine,
        isError = error != null,
        supportingText = error,
        enabled = enabled,
    )
}

/** 列表项标题行，右侧是「删除」。 */
@Composable
private fun ItemHeader(title: String, onRemove: () -> Unit) {
    // The title takes all remaining width, which keeps the delete action at the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = ArkTheme.colors.ink2, fontSize = 12.sp)
        ArkTextAction("删除", onRemove, color = ArkTheme.colors.danger)
    }
}

/**
 * Shows the label and a caller-formatted value text on one row above the slider. The displayed
 * number can therefore differ in form from the raw slider value, such as a rounded count or a
 * two-decimal weight.
 */
@Composable
private fun ValueSlider(
    label: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = ArkTheme.colors.ink2, fontSize = 12.sp)
        Text(valueText, color = ArkTheme.colors.ink, fontSize = 12.sp)
    }
    // The range passed in sets the two ends of the slider.
    ArkSlider(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), valueRange = range)
}
