/*
 * Holds the ordered reply-length presets and settings that select one by level.
 */
package cn.norberio.perch.data.model

/**
 * Each preset's level equals its list index.
 */
val ReplyLengthPresets = listOf(
    ReplyLengthPreset(0, "极短", "10 字以内"),
    ReplyLengthPreset(1, "短", "10-25 字"),
    ReplyLengthPreset(2, "较短", "25-40 字"),
    ReplyLengthPreset(3, "中等", "40-60 字"),
    ReplyLengthPreset(4, "较长", "60-80 字"),
    ReplyLengthPreset(5, "长", "80-100 字"),
    ReplyLengthPreset(6, "极长", "100 字以上"),
    ReplyLengthPreset(7, "特长", "200 字以上"),
)

data class ReplySettings(
    val count: Int = 3,
    val countWeight: Float = 0f,
    val lengthLevel: Int = 3,
    val lengthWeight: Float = 0f,
) {
    // Clamped index, so out-of-range levels never throw: 9 gives index 7, -2 gives 0.
    val lengthPreset: ReplyLengthPreset
        get() = ReplyLengthPresets[lengthLevel.coerceIn(0, ReplyLengthPresets.lastIndex)]
}
