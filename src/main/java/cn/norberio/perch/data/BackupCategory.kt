/*
 * Names the backup category keys and gives each a Chinese display label.
 */
package cn.norberio.perch.data

object BackupCategory {
    const val CHAT = "chat"
    const val MEMORY = "memory"
    const val LORE = "lore"
    const val OPERATOR = "operator"
    const val CUSTOM = "custom"
    const val PORTRAIT = "portrait"
    const val PROVIDER = "provider"
    const val TOKEN = "token"
    const val SETTINGS = "settings"
    /**
     * Lists every key once in a fixed order; BackupSelection uses it as its default category set.
     */
    val all: List<String> = listOf(CHAT, MEMORY, LORE, OPERATOR, CUSTOM, PORTRAIT, PROVIDER, TOKEN, SETTINGS)
    /**
     * Any key not listed here gets the raw key back as its label.
     */
    fun label(type: String): String = when (type) { CHAT -> "聊天记录"; MEMORY -> "记忆、状态与信赖"; LORE -> "世界书与干员私设"; OPERATOR -> "干员档案修改与回复参数"; CUSTOM -> "自定义干员"; PORTRAIT -> "立绘素材"; PROVIDER -> "服务商配置（不含 Key）"; TOKEN -> "Token 使用记录"; SETTINGS -> "应用偏好与搜索历史"; else -> type }
}
