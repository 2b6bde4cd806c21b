package cn.norberio.perch.orchestration

import cn.norberio.perch.data.DictionaryHit
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.MemoryPromptContext
import cn.norberio.perch.data.model.ReplySettings

/**
 * 一轮生成的参数包。纯数据，不持任何仓储/网络句柄。
 */
data class GenerationInput(
    val conversationId: String,
    val operatorId: String?,
    val operatorName: String,
    val assistantId: String,
    val userMessageId: String,
    val userText: String,
    /** 是否写入用户消息。 */
    val persistUserMessage: Boolean,
    val newUserMessageIds: List<String>,
    /** 本次的场景标签。 */
    val sceneMode: String?,
    val turns: List<DialogTurn>,
    val personaPrompt: PersonaPrompt?,
    val loreEntries: List<LoreEntry>,
    val timeText: String?,
    val memory: MemoryPromptContext?,
    val replySettings: ReplySettings?,
    /** 命中的辞典项。 */
    val dictionaryHits: List<DictionaryHit> = emptyList(),
)
