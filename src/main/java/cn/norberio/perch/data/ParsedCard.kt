package cn.norberio.perch.data

/**
 * 从 SillyTavern 角色卡中解析出的文字字段。
 */
data class ParsedCard(
    val name: String,
    val description: String,
    val personality: String,
    val scenario: String,
    val firstMessage: String,
    val exampleDialogue: String,
)

/**
 * 角色卡解析结果：卡片内容与来源格式（tavern_png / tavern_json）。
 */
data class ParsedCardResult(
    val card: ParsedCard,
    val format: String,
)
