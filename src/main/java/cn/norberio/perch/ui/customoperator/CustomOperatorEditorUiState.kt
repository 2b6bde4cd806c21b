package cn.norberio.perch.ui.customoperator

import cn.norberio.perch.data.CustomOperatorPackBuilder

/** 自定义干员编辑器的表单状态。 */
data class CustomOperatorEditorUiState(
    val isNew: Boolean = true,

    val entityId: String = "",
    val nameCn: String = "",
    val race: String = "",
    val operatorClass: String = "",
    val branch: String = "",
    val faction: String = "",
    val profile: String = "",
    val motivation: String = "",
    val personality: String = "",
    val traitsText: String = "",
    val topicsText: String = "",
    val doctorCall: String = "",

    val style: String = "",
    val quotesText: String = "",
    val factsText: String = "",
    val timeline: List<CustomOperatorPackBuilder.TimelineEntry> = emptyList(),
    val relationships: List<CustomOperatorPackBuilder.Relation> = emptyList(),
    val skins: List<CustomOperatorPackBuilder.SkinForm> = emptyList(),

    val initialMood: String = "",
    val initialStatus: String = "",
    val replyCount: Int = 3,
    val replyCountWeight: Float = 0f,
    val replyLengthLevel: Int = 3,
    val replyLengthWeight: Float = 0f,
    val avatarModel: String? = null,

    val idMessage: String? = null,
    val idBlocked: Boolean = false,
    val errors: Map<EditorField, String> = emptyMap(),
    val saving: Boolean = false,
    val notice: String? = null,
    val savedOperatorId: String? = null,
    val isLoading: Boolean = false
)
