/*
 * Holds one operator's stored record: names, classification, image and skin paths, time settings
 * and reply tuning. Its derived properties are recomputed from these fields on every read.
 */
package cn.norberio.perch.data.model

data class Operator(
    val id: String,
    val nameCn: String,
    val nameEn: String,
    val race: String,
    val operatorClass: String,
    val branch: String,
    val faction: String,
    val avatarPath: String?,
    val imagePaths: List<String>,
    val packJson: String,
    val skinImages: Map<String, String>,
    val avatarPaths: List<String>,
    val selectedAvatar: String?,
    val selectedSkin: String?,
    val timeMode: String,
    val customTime: String?,
    val replyCount: Int = 3,
    val replyCountWeight: Float = 0f,
    val replyLengthLevel: Int = 3,
    val replyLengthWeight: Float = 0f,
    val hasBackup: Boolean,
    val isCustom: Boolean = false,
    val selectedPortrait: String? = null,
) {
    /**
     * Prefers the explicitly selected avatar, falls back to the first of avatarPaths, and yields
     * null when neither exists.
     */
    val displayAvatar: String?
        get() = selectedAvatar ?: avatarPaths.firstOrNull()

    /**
     * Builds a new ReplySettings from the four reply fields on each access.
     */
    val replySettings: ReplySettings
        get() = ReplySettings(replyCount, replyCountWeight, replyLengthLevel, replyLengthWeight)

    /**
     * 可扮演（可对话）的角色：除保留标识符「Doctor」（博士本人）外都是。
     */
    val isPlayable: Boolean
        get() = !id.equals("Doctor", ignoreCase = true)
}
