package cn.norberio.perch.orchestration

import cn.norberio.perch.data.DictionaryHit
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.MemoryPromptContext
import cn.norberio.perch.data.model.ReplySettings
import cn.norberio.perch.network.ChatMessage
import cn.norberio.perch.network.ChatRequest
import cn.norberio.perch.security.RuntimeConfig

/**
 * 历史拼装 + 续聊。
 *
 * 把 [PersonaPrompt] + 最近若干轮对白 + 被关键词命中的设定集条目，拼成 [ChatRequest]。
 * `assemble` 是纯函数——它不碰网络，只决定「哪些内容进 prompt、以什么角色顺序排」。
 * 做法：固定最近轮数 + 完整注入所有关键词命中的设定集条目。
 *
 * **顺序**：
 * ```
 *   [system: 人格 head + 世界观硬约束 + 人格 body]
 *   [system: worldbook prefix]
 *   [system: 时刻信息]
 *   [system: 当前状态与记忆]
 *   [system: 回复准则]
 *   [...最近轮数 user/assistant 历史...]
 *   [system: worldbook suffix]
 *   [system: 本地词典摘录]
 *   [system: 回复准则尾部]
 *   [system: 世界观硬约束 · 再次确认]
 * ```
 */
object PromptAssembler {

    private const val SYSTEM_ROLE = "system"

    /**
     * 最多取最近多少轮 user/assistant 消息进 prompt 的默认值。
     */
    const val DEFAULT_RECENT_TURNS: Int = 20

    /**
     * 单次关键词扫描最多命中的设定集条目数。
     */
    const val MAX_TRIGGERED: Int = 20

    /**
     * 组装一份 `(chat/completions)` 请求。
     *
     * - [provider]：选模型 id + 厂商路由标记。
     * - [personaPrompt]：人格拼装结果——`head`、世界观硬约束与 `body` 按此顺序合并成
     *   最前面的一条 system 消息。`null` 时不发人格部分。
     * - [turns]：按时间正序的历史对白。空消息会被过滤（避免空 [ChatMessage] 污染上下文）。
     * - [loreEntries]：当前角色的设定集条目。只处理 `enabled == true` 的条目；世界观硬约束
     *   条目强制注入，其余条目扫关键词命中——大小写无关地在最近 [recentTurns] 轮 + 已注入
     *   条目内容里查找；命中即注入，按 `priority DESC` 排序。
     *   条目按 `goesToPrefix` 拆分到 prefix（在历史之前）vs suffix（在历史之后），各自
     *   自成一条 `system` 消息。
     * - [recentTurns]：上述窗口大小。
     */
    fun assemble(
        provider: RuntimeConfig.Provider,
        personaPrompt: PersonaPrompt?,
        turns: List<DialogTurn>,
        loreEntries: List<LoreEntry> = emptyList(),
        recentTurns: Int = DEFAULT_RECENT_TURNS,
        // 时刻信息文本，非空白时作为独立 system 消息注入。
        timeText: String? = null,
        // 当前状态与分级记忆（长期/中期/短期），非空时注入。
        memory: MemoryPromptContext? = null,
        // 回复准则设置，交给 ReplyPromptBuilder 渲染正文与尾部。
        replySettings: ReplySettings? = null,
        // 本地词典命中的摘录。
        // 与世界书命中条目标题相同的本地摘录属于重复上下文，注入前过滤掉。
        dictionaryHits: List<DictionaryHit> = emptyList(),
    ): ChatRequest {
        // Blank turns are dropped before the window is taken, so they never use up one of the
        // recentTurns slots. takeLast(0) gives no history, and a negative recentTurns throws
        // IllegalArgumentException.
        val recent = turns
            .asSequence()
            .filter { it.text.isNotBlank() }
            .toList()
            .takeLast(recentTurns)

        // Disabled entries are dropped before both forced injection and keyword scanning.
        val enabledLore = loreEntries.filter { it.enabled }
        // 世界观硬约束条目跳过关键词扫描、强制注入。
        // priority 倒序；同级保持入参顺序。
        val forcedEntries = enabledLore
            .filter { it.isIpConstraint }
            .sortedByDescending { it.priority }
        val scoped = enabledLore.filter { !it.isIpConstraint }
        // Only the recent window is scanned, so keywords in older turns never trigger an entry.
        val matched = matchLore(scoped, recent)

        val messages = ArrayList<ChatMessage>(recent.size + 4)

        // 阶段 1：人格 head + 世界观硬约束 + 人格 body 合并成一条 system 消息。
        val frontParts = mutableListOf<String>()
        personaPrompt?.head?.takeIf { it.isNotBlank() }?.let { frontParts += it }
        if (forcedEntries.isNotEmpty()) {
            frontParts += renderIpConstraints(forcedEntries)
        }
        personaPrompt?.body?.takeIf { it.isNotBlank() }?.let { frontParts += it }
        if (frontParts.isNotEmpty()) {
            // Head, constraints and body share one message, separated by a blank line. If all
            // three are empty, no persona message is sent.
            messages += ChatMessage(SYSTEM_ROLE, frontParts.joinToString("\n\n"))
        }

        // 阶段 1.5：世界书 prefix——所有命中的 goesToPrefix 条目合并
        val prefixLore = matched.filter { it.goesToPrefix }
        if (prefixLore.isNotEmpty()) {
            messages += ChatMessage(SYSTEM_ROLE, renderEntries(prefixLore, DEFAULT_LORE_HEADING))
        }

        // 阶段 2：元信息 system——时刻 / 当前状态与记忆 / 回复准则
        // 时刻信息：非空白才注入。
        timeText?.takeIf { it.isNotBlank() }?.let { messages += ChatMessage(SYSTEM_ROLE, it) }
        // 当前状态与记忆：有实质内容才注入。
        memory?.takeIf { !it.isEmpty() }?.let { messages += ChatMessage(SYSTEM_ROLE, renderMemory(it)) }
        // 回复准则。
        messages += ChatMessage(SYSTEM_ROLE, ReplyPromptBuilder.build(replySettings))

        // 阶段 3：历史消息
        for (turn in recent) {
            val role = turn.role.toApiRole()
            messages += ChatMessage(role, turn.text)
        }

        // 阶段 4：世界书 suffix——所有命中的非 prefix 条目
        val suffixLore = matched.filter { !it.goesToPrefix }
        if (suffixLore.isNotEmpty()) {
            messages += ChatMessage(SYSTEM_ROLE, renderEntries(suffixLore, DEFAULT_LORE_HEADING))
        }

        // 本地词典摘录：与世界书命中条目标题相同的属于重复上下文，不再注入。
        val loreTitles = matched.mapTo(HashSet()) { it.title.trim() }
        // Titles are compared after trimming and are case-sensitive. Only an exact title match
        // with a matched lore entry suppresses a dictionary hit. Forced constraint entries are not
        // in matched, so they never suppress one.
        val dictionaryForBuild = dictionaryHits.filter { it.title.trim() !in loreTitles }
        if (dictionaryForBuild.isNotEmpty()) {
            messages += ChatMessage(SYSTEM_ROLE, renderDictionary(dictionaryForBuild))
        }

        // 回复准则尾部：即便 replySettings=null，trailer 仍无条件注入。
        messages += ChatMessage(SYSTEM_ROLE, ReplyPromptBuilder.buildTrailer(replySettings))

        // 世界观硬约束再次确认：顶部已经注入完整正文，这里在末尾再列一遍。
        if (forcedEntries.isNotEmpty()) {
            // This is added after the reply trailer, so when forced entries exist it is always the
            // final message of the request.
            messages += ChatMessage(SYSTEM_ROLE, renderIpReminder(forcedEntries))
        }

        return provider.toChatRequest(messages)
    }

    /**
     * 扫最近 [turns] 的文本判定每条 [entries] 是否命中。
     *
     * 语义：`keywords` 任一在被扫描文本中出现（子串、大小写无关）即命中；条目内的多个 keyword
     * 不要求全部命中。没有关键词的条目永不命中。
     *
     * `preventRecursion = false` 时，命中后把条目 `content` 也拼进扫描文本——后续条目的关键词
     * 有机会命中这段新注入的文本，形成递归扫描（「A 命中 → A 内容含 B 的关键词 → B 命中」）。
     * 设为 `true` 时命中后不参与递归扫描。整轮扫描不再有新命中时结束。
     *
     * 上限 [MAX_TRIGGERED]：命中数达到该上限即停止扫描，结果按 priority DESC 排序。
     */
    private fun matchLore(entries: List<LoreEntry>, turns: List<DialogTurn>): List<LoreEntry> {
        if (entries.isEmpty()) return emptyList()
        val matched = LinkedHashMap<String, LoreEntry>()
        // Keywords are lowercased once per call. If two entries share an id, the later entry's
        // keywords win here, and only the first entry with that id can ever be matched.
        val keywordsById = entries.associate { e ->
            e.id to e.keywords.map { it.lowercase() }
        }
        var scanText = turns.joinToString("\n") { it.text }.lowercase()

        var changed = true
        // The loop stops once a full pass adds nothing new or MAX_TRIGGERED entries have matched.
        // Later passes are needed because content appended by one hit can trigger an entry earlier
        // in the list, which this pass has already checked.
        while (changed && matched.size < MAX_TRIGGERED) {
            // 单轮扫描：命中的条目立即计入；命中且 preventRecursion=false 时把
            // entry.content 拼进 scanText，本轮后续条目与下一轮都能看到
            changed = false
            for (entry in entries) {
                // Keyed by id, so an entry is matched at most once across passes.
                if (entry.id in matched) continue
                val keys = keywordsById[entry.id].orEmpty()
                if (keys.isEmpty()) continue
                // Plain substring test on lowercased text. A keyword that is an empty string
                // matches any scan text, including an empty history.
                val hit = keys.any { scanText.contains(it) }
                if (!hit) continue
                matched[entry.id] = entry
                if (!entry.preventRecursion && entry.content.isNotBlank()) {
                    // Appended content is seen right away by later entries in this same pass.
                    // Earlier entries only see it on the next pass.
                    scanText = scanText + "\n" + entry.content.lowercase()
                }
                // If the cap is reached mid-pass, the break leaves changed as it was. The while
                // condition then ends the scan on its own.
                if (matched.size >= MAX_TRIGGERED) break
                changed = true
            }
        }

        // The sort is stable, so entries with equal priority keep the order in which they matched.
        return matched.values.sortedByDescending { it.priority }
    }

    /**
     * 把本轮注入的 [MemoryPromptContext] 渲染成 `system` 角色文本。
     *
     * 结构：① 当前心情/状态  ② 信赖（trust）
     *       ③ 长期记忆（核心羁绊）  ④ 中期记忆  ⑤ 短期记忆。空记忆列表自动省略。
     */
    private fun renderMemory(memory: MemoryPromptContext): String {
        val body = buildString {
            append("【当前状态与记忆（已发生的事实，优先级高于档案设定）】\n")
            // ① 当前状态：心情与状态任一非空白才出段；空白项显示「未知」。
            if (memory.mood.isNotBlank() || memory.status.isNotBlank()) {
                // Example: mood "开心" with a blank status renders as "心情：开心" and "状态：未知". If both
                // are blank, the section is skipped.
                append(
                    "心情：${memory.mood.ifBlank { "未知" }}\n" +
                        "状态：${memory.status.ifBlank { "未知" }}\n",
                )
            }
            // ② 信赖
            append("干员对博士的信赖：${memory.trust}\n\n")
            // ③ 长期记忆（核心羁绊）
            if (memory.longTerm.isNotEmpty()) {
                append("【长期记忆（核心羁绊）】\n")
                memory.longTerm.forEach { append("- ").append(it).append('\n') }
                append('\n')
            }
            // ④ 中期记忆（阶段经历）
            if (memory.midTerm.isNotEmpty()) {
                append("【中期记忆（阶段经历）】\n")
                memory.midTerm.forEach { append("- ").append(it).append('\n') }
                append('\n')
            }
            // ⑤ 短期记忆（最近事件）
            if (memory.shortTerm.isNotEmpty()) {
                append("【短期记忆（最近事件）】\n")
                memory.shortTerm.forEach { append("- ").append(it).append('\n') }
                append('\n')
            }
            append("以上记忆是已经发生的事实。若档案设定与之冲突，以记忆为准；记忆体现的关系变化应当延续到本轮回应中。")
        }
        // trim removes the trailing blank lines left by the last section.
        return body.trim()
    }

    /**
     * 把同侧的多条 [LoreEntry] 拼成一段注入文本。每条用 `【标题】\n内容` 框起来；标题为空时
     * 退化为 `defaultHeading`。
     */
    private fun renderEntries(entries: List<LoreEntry>, defaultHeading: String): String =
        entries.joinToString(separator = "\n\n") { entry ->
            val title = entry.title.trim().ifEmpty { defaultHeading }
            "【$title】\n${entry.content.trim()}"
        }

    /**
     * 世界观硬约束条目的注入文本：总纲 + 编号列表。
     *
     * 每条以 `〔标题〕内容` 表达，标题为空时只写内容。条目按入参顺序
     * 编号（调用方应先按 priority DESC 排序）。
     */
    private fun renderIpConstraints(entries: List<LoreEntry>): String {
        val sb = StringBuilder()
        sb.append("【世界观硬约束 · 最高优先】\n")
        sb.append("以下每一条都是不可违背的硬性要求，本轮回复必须全部体现；不得省略、不得改写、不得以篇幅或格式为由跳过。\n")
        entries.forEachIndexed { idx, entry ->
            sb.append("${idx + 1}. ").append(ipLine(entry)).append('\n')
        }
        // trim drops the trailing newline after the last numbered item.
        return sb.toString().trim()
    }

    /**
     * 尾部再确认提示。标题 + 编号列表，把顶部硬约束再次列一遍，并要求与输出格式冲突时
     * 仍以硬约束优先。
     */
    private fun renderIpReminder(entries: List<LoreEntry>): String {
        val sb = StringBuilder()
        sb.append("【世界观硬约束 · 最高优先 · 再次确认】\n")
        entries.forEachIndexed { idx, entry ->
            sb.append("${idx + 1}. ").append(ipLine(entry)).append('\n')
        }
        sb.append("以上硬性要求必须在本轮回复中体现；若与输出格式要求冲突，优先满足硬约束。")
        return sb.toString().trim()
    }

    private fun ipLine(entry: LoreEntry): String {
        val title = entry.title.trim()
        val content = entry.content.trim()
        return if (title.isEmpty()) content else "〔$title〕$content"
    }

    /** 默认标题，当某条目 title 为空时用作【】标题的替代。 */
    private const val DEFAULT_LORE_HEADING = "世界书"

    /**
     * 渲染本地词典摘录。每条摘录形如「〔词典名〕标题：摘录」，词典名空白时写「设定」。
     */
    private fun renderDictionary(hits: List<DictionaryHit>): String {
        val sb = StringBuilder()
        sb.append("【泰拉设定参考 · 本地词典】\n")
        sb.append(
            "以下为与本轮相关的官方设定摘录，仅在直接相关时作为事实依据；" +
                "不要罗列、不要复述原文、不要提及「词典」或「设定」。\n",
        )
        hits.forEach { h ->
            val sn = h.dictionary.ifBlank { "设定" }
            // Title and excerpt are appended as given, without trimming.
            sb.append("- 〔").append(sn).append("〕").append(h.title).append("：").append(h.excerpt).append('\n')
        }
        sb.append(
            "请在不破坏角色口吻的前提下，自然地将这些事实融入对话，" +
                "绝不可像念百科一样生硬复述，严禁向用户暴露“设定”或“词典”等字眼。",
        )
        return sb.toString().trim()
    }

    /**
     * App 领域角色 → chat 标准 role（均小写）。
     */
    private fun DialogRole.toApiRole(): String = when (this) {
        DialogRole.USER -> "user"
        DialogRole.ASSISTANT -> "assistant"
    }
}
