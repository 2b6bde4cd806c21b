/*
 * Holds the state of an operator profile screen as one immutable value: the loaded profile fields,
 * the raw JSON editing text and its error, skins, lore and portraits, reply settings, and the
 * saving, notice and delete flags.
 */
package cn.norberio.perch.ui.profile

import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.model.PortraitItem

/**
 * The defaults start with isLoading true and every other field empty or zero. selectedSkinImage is
 * recomputed on each read and takes the first skin whose key equals selectedSkin, so with
 * duplicate keys the earliest one wins. A null selectedSkin or no matching key gives null.
 */
data class OperatorProfileUiState(
    val isLoading: Boolean = true,
    val operatorId: String = "",
    val nameCn: String = "",
    val summary: String = "",
    val faction: String = "",
    val avatarPath: String? = null,
    val jsonText: String = "",
    val dirty: Boolean = false,
    /** 当前是否处于原始 JSON 编辑视图。 */
    val rawEditing: Boolean = false,
    /** 原始 JSON 编辑的错误信息。 */
    val rawError: String? = null,
    val skins: List<SkinItem> = emptyList(),
    val loreEntries: List<LoreEntry> = emptyList(),
    /** 选中的皮肤 key。 */
    val selectedSkin: String? = null,
    val timeMode: String = "system",
    val replyCount: Int = 3,
    val replyCountWeight: Float = 0f,
    val replyLengthLevel: Int = 3,
    val replyLengthWeight: Float = 0f,
    val hasBackup: Boolean = false,
    val trust: Int = 0,
    val isSaving: Boolean = false,
    val notice: String? = null,
    val saveError: String? = null,
    /** 档案加载失败（干员不存在）时的提示；非空时页面只显示这条提示。 */
    val loadError: String? = null,
    val pendingDelete: DeleteRequest? = null,
    val suppressDeleteConfirm: Boolean = false,
    val isCustom: Boolean = false,
    /** 可选立绘列表。 */
    val portraits: List<PortraitItem> = emptyList(),
    val selectedPortrait: String? = null,
) {
    /** 当前选中皮肤的图片路径，未匹配时为 null。 */
    val selectedSkinImage: String?
        get() = skins.firstOrNull { it.key == selectedSkin }?.imagePath
}
