/*
 * Holds a character card's text fields and builds a system prompt from them: an opening role-play
 * instruction naming the character, then one headed, trimmed section for each non-blank field.
 */
package cn.norberio.perch.data

/**
 * 角色卡（SillyTavern 格式）。只存文字部分，不内嵌立绘图。
 */
data class CharacterCard(
    val id: String,
    val name: String,
    val description: String,
    val personality: String,
    val scenario: String,
    val firstMessage: String,
    val exampleDialogue: String,
    val ipTag: String?,
    val sourceFormat: String,
) {
    fun toSystemPrompt(): String {
        val builder = StringBuilder(
            "你将扮演「$name」。请始终保持该角色的身份、说话风格与设定，不脱离角色。",
        )
        // Blank fields add no heading at all; firstMessage, ipTag and sourceFormat never reach the
        // prompt.
        if (description.isNotBlank()) builder.append("\n\n【角色设定】\n").append(description.trim())
        if (personality.isNotBlank()) builder.append("\n\n【性格】\n").append(personality.trim())
        if (scenario.isNotBlank()) builder.append("\n\n【场景】\n").append(scenario.trim())
        if (exampleDialogue.isNotBlank()) {
            builder.append("\n\n【示例对话】\n").append(exampleDialogue.trim())
        }
        return builder.toString()
    }
}
