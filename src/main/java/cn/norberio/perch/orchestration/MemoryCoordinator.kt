/*
 * Turns a character's chat history into layered memories: a run, started in the background after a
 * reply or on demand, first updates mood, status and trust from the newest messages, then distills
 * new messages into one short-term item, new short-term items into one mid-term item, and new
 * mid-term items (or a fresh weight-5 item) into one long-term item. Each layer sends a JSON-only
 * system prompt to the chat model, keeps the first parsed item and stores it with a timestamp that
 * becomes that layer's cursor for the next run. Runs for one character are serialized by a
 * per-character mutex, and each stage rechecks the epoch captured at the start, so a run stops
 * before writing once the epoch changes.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.StatsRepository
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MessageEntity
import cn.norberio.perch.network.ChatClient
import cn.norberio.perch.network.ChatMessage
import cn.norberio.perch.network.ChatStreamEvent
import cn.norberio.perch.security.RuntimeConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MemoryCoordinator(
    private val memoryRepository: MemoryRepository,
    private val chatClient: ChatClient,
    private val appScope: CoroutineScope,
    private val statsRepository: StatsRepository,
    private val io: CoroutineDispatcher,
    private val hub: DatabaseHub,
    private val soundPlayer: UiSoundPlayer,
) {
    /**
     * One parsed item from model output; parseItems clamps weight to 1..5 and uses 3 when it is
     * missing or the entry is a plain string.
     */
    private data class ExtractedMemory(val content: String, val weight: Int)

    /**
     * Per-character mutexes, created on demand in process and cleared all at once after more than
     * MAX_LOCKS ids have been stored.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Background jobs from onReplyCompleted, kept so cancelAllAndAwait can cancel and join them;
     * each job removes itself when it completes.
     */
    private val jobs: ConcurrentHashMap.KeySetView<Job, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * 在后台作用域异步总结。
     * 失败只写日志，不影响对话。
     */
    fun onReplyCompleted(characterId: String) {
        /**
         * Blank ids return before any job is launched.
         */
        if (characterId.isBlank()) return
        lateinit var job: Job
        job = appScope.launch {
            try {
                process(characterId, forceShort = false)
            } catch (e: CancellationException) {
                // Rethrowing lets the job end as cancelled, including the epoch-change
                // cancellation, instead of being logged as a failed summary.
                throw e
            } catch (e: Exception) {
                ChatLogStore.append(
                    ChatLogStore.Kind.ERROR,
                    "后台记忆总结失败：${e.message ?: e::class.simpleName}",
                )
            }
        }
        /**
         * The job is registered after launch; if it has already finished, invokeOnCompletion runs
         * the removal immediately, so the set does not keep it.
         */
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
    }

    /** 取消全部后台总结并等待结束。 */
    suspend fun cancelAllAndAwait() {
        // The set is copied first because jobs remove themselves while being cancelled and joined;
        // all jobs are cancelled before any is joined, so they wind down together.
        val running = jobs.toList()
        running.forEach { it.cancel() }
        running.forEach { it.join() }
        jobs.clear()
    }

    /** 人格已切走则取消；防止旧人格的作业把结果写进新人格库。 */
    private fun requireEpoch(epoch: Long) {
        // Throwing CancellationException makes a persona switch act like cancellation: the catch
        // blocks in onReplyCompleted, summarizeNow and complete rethrow it instead of logging it
        // or returning an error result.
        if (hub.epochValue != epoch) throw CancellationException("人格已切换")
    }

    /**
     * 手动「总结当前对话记忆」：强制把新消息提炼到短期层，并按需推进到中/长期。
     */
    suspend fun summarizeNow(characterId: String): MemorySummaryResult = withContext(io) {
        soundPlayer.play(UiSoundPlayer.Cue.MEMORY_START)
        try {
            // A result with failed = true (no usable API) plays the error cue; the result is
            // returned either way.
            process(characterId, forceShort = true).also {
                soundPlayer.play(if (it.failed) UiSoundPlayer.Cue.ERROR else UiSoundPlayer.Cue.MEMORY_DONE)
            }
        } catch (e: CancellationException) {
            // Cancellation, including an epoch change, propagates to the caller rather than
            // becoming a failure result with a sound.
            throw e
        } catch (e: Exception) {
            soundPlayer.play(UiSoundPlayer.Cue.ERROR)
            MemorySummaryResult(
                message = "总结失败：${e.message ?: "未知错误"}", failed = true,
            )
        }
    }

    private suspend fun process(characterId: String, forceShort: Boolean): MemorySummaryResult {
        // This check runs before any lock or epoch snapshot; complete repeats it because the
        // config can change between calls.
        if (RuntimeConfig.usable.isEmpty()) {
            return MemorySummaryResult(message = "未配置可用的 API，无法总结。", failed = true)
        }
        // 用启动时的人格纪元钉住本次操作；之后检测到纪元变化即中止写入，
        // 避免切人格后旧作业把结果写进新人格的库。
        val epoch = hub.epochValue
        // The size check, the clear and computeIfAbsent run under one monitor, so one thread
        // cannot clear the map between another thread's check and its lookup.
        val mutex = synchronized(locks) {
            if (locks.size > MAX_LOCKS) locks.clear()
            locks.computeIfAbsent(characterId) { Mutex() }
        }
        // Layers run in order because each later layer counts rows written by the earlier one in
        // the same run. For example, with one unsummarized short item already stored, a forced run
        // adds a second, and extractMid then reaches its threshold of 2.
        mutex.withLock {
            extractStatus(characterId, epoch) // 状态/好感：不计入记忆条数
            requireEpoch(epoch)
            val short = extractShort(characterId, forceShort, epoch)
            requireEpoch(epoch)
            val mid = extractMid(characterId, epoch)
            requireEpoch(epoch)
            val long = extractLong(characterId, epoch)
            // The log line is written only when something was added; the result message is built
            // either way.
            if (short + mid + long > 0) {
                ChatLogStore.append(
                    ChatLogStore.Kind.PROCESS,
                    "记忆总结：短期 +$short，中期 +$mid，长期 +$long",
                )
            }
            return MemorySummaryResult(
                shortAdded = short, midAdded = mid, longAdded = long,
                message = "已生成：短期 +$short，中期 +$mid，长期 +$long",
            )
        }
    }

    /**
     * 状态/好感：把最近几轮折成「现在干员在做什么、心情如何」，并按本轮对话
     * 对「干员对博士」的信任度做调整。用极近的消息，极低的 token 成本。
     */
    private suspend fun extractStatus(characterId: String, epoch: Long) {
        // Reads with cursor 0L and keeps the last 8 non-blank messages, so status ignores the
        // memory-layer cursors and looks only at the newest exchange.
        val recent = memoryRepository.messagesAfter(characterId, 0L)
            .filter { it.content.isNotBlank() }
            .takeLast(8)
        if (recent.isEmpty()) return
        val raw = complete(STATUS_SYSTEM, renderTranscript(recent), "memory_status")
        requireEpoch(epoch)
        // Missing or malformed JSON ends the step quietly and leaves status and trust unchanged.
        val obj = extractBlock(raw, '{', '}')?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (obj == null) return
        // Mood is cut to 5 characters and status to 60, with fixed fallbacks when blank.
        val mood = obj.optString("mood").trim().take(5).ifBlank { "平静" }
        val status = obj.optString("status").trim().take(60).ifBlank { "待机" }
        memoryRepository.upsertStatus(characterId, mood, status)

        // 信任度的变化由 AI 在状态提取时一并给出（trust_delta，带符号），
        // 这里交给仓库累加；0 即不变。
        val delta = obj.optInt("trust_delta", 0)
        if (delta != 0) {
            requireEpoch(epoch)
            val result = memoryRepository.adjustTrust(characterId, delta)
            // 信任变化写进专门的事件表（仅记实际生效的变化）
            val reason = obj.optString("trust_reason")
            // Records the repository's appliedDelta, which may differ from the delta the model
            // asked for.
            memoryRepository.recordTrustEvent(characterId, result.appliedDelta, reason)
        }
    }

    // ===== 短期：近 N 轮原文 → 1 条（最多取 1） =====
    private suspend fun extractShort(characterId: String, force: Boolean, epoch: Long): Int {
        val settings = memoryRepository.config(characterId)
        // The cursor is the timestamp of the newest short-term item; only messages after it are
        // summarized.
        val since = memoryRepository.latestTimestamp(characterId, "short_term")
        val rounds = memoryRepository.userRoundsAfter(characterId, since)
        // Background runs wait until new user rounds reach shortTermTriggerRounds; a forced run
        // skips the threshold but still needs at least one non-blank message.
        if (!force && rounds < settings.shortTermTriggerRounds) return 0
        // Captured before the read and the slow model call, so the stamp does not reach past
        // messages timestamped after this moment.
        val readAt = System.currentTimeMillis()
        val messages = memoryRepository.messagesAfter(characterId, since)
            .filter { it.content.isNotBlank() }
        if (messages.isEmpty()) return 0

        // Only the last 40 new messages go to the model, even when more have gathered since the
        // cursor.
        val raw = complete(SHORT_SYSTEM, renderTranscript(messages.takeLast(40)), "memory_short")
        requireEpoch(epoch)
        // Only the first parsed item is used; with none, nothing is inserted and the cursor stays
        // put, so the same messages are offered again next run.
        val item = parseItems(raw).firstOrNull() ?: return 0
        // 时间戳至少比游标大 1，避免与游标相同导致下一轮全量重提
        val stamp = maxOf(readAt, since + 1)
        // Example: since = 1000 and readAt = 1000 gives stamp 1001.
        memoryRepository.insert(characterId, "short_term", item.content, item.weight, stamp)
        // Trimming keeps the short layer at shortTermMaxCount after each insert.
        memoryRepository.trim(characterId, "short_term", settings.shortTermMaxCount)
        return 1
    }

    // ===== 中期：短期成堆 → 1 条（最多取 1） =====
    private suspend fun extractMid(characterId: String, epoch: Long): Int {
        val settings = memoryRepository.config(characterId)
        val since = memoryRepository.latestTimestamp(characterId, "mid_term")
        val shortCount = memoryRepository.countSince(characterId, "short_term", since)
        // Needs at least MID_TRIGGER_NEW_SHORT (2) short items newer than the newest mid item.
        if (shortCount < MID_TRIGGER_NEW_SHORT) return 0

        // Short items beyond the newest shortTermMaxCount are not read, even when they are newer
        // than the cursor.
        val short = memoryRepository.listByType(characterId, "short_term", settings.shortTermMaxCount)
            .filter { it.timestamp > since }
        if (short.isEmpty()) return 0
        val material = short.joinToString("\n") { "- ${it.content}（重要度 ${it.weight}）" }
        val raw = complete(MID_SYSTEM, material, "memory_mid")
        requireEpoch(epoch)
        val item = parseItems(raw).firstOrNull() ?: return 0
        // The stamp is at least the newest short item plus one, so the next countSince does not
        // count these short items again. Example: newest short 5000, clock 4990 gives 5001.
        val stamp = maxOf(System.currentTimeMillis(), memoryRepository.latestTimestamp(characterId, "short_term") + 1)
        memoryRepository.insert(characterId, "mid_term", item.content, item.weight, stamp)
        memoryRepository.trim(characterId, "mid_term", settings.midTermMaxCount)
        return 1
    }

    // ===== 长期：中期成堆 + 长期保底(weight 5) → 1 条 =====
    private suspend fun extractLong(characterId: String, epoch: Long): Int {
        val settings = memoryRepository.config(characterId)
        val since = memoryRepository.latestTimestamp(characterId, "long_term")
        val midCount = memoryRepository.countSince(characterId, "mid_term", since)

        // 「直达长期」：非长期层里出现新的 weight-5 保底条目
        val direct = memoryRepository.all(characterId)
            .firstOrNull { it.weight == 5 && it.timestamp > since && it.type != "long_term" }

        // Runs when at least 2 mid items are new or a direct weight-5 item exists.
        if (midCount < LONG_TRIGGER_NEW_MID && direct == null) return 0

        val mid = memoryRepository.listByType(characterId, "mid_term", settings.midTermMaxCount)
            .filter { it.timestamp > since }
        if (mid.isEmpty() && direct == null) return 0

        val merged = buildList {
            mid.forEach { add(it) }
            direct?.let { add(it) }
        }.distinctBy { it.content.trim() }
        val material = merged.joinToString("\n") { "- ${it.content}（重要度 ${it.weight}）" }
        if (material.isBlank()) return 0

        val raw = complete(LONG_SYSTEM, material, "memory_long")
        requireEpoch(epoch)
        val item = parseItems(raw).firstOrNull() ?: return 0
        // The stamp is at least the newest mid item plus one, so those mid items stop counting
        // toward LONG_TRIGGER_NEW_MID.
        val stamp = maxOf(System.currentTimeMillis(), memoryRepository.latestTimestamp(characterId, "mid_term") + 1)
        memoryRepository.insert(characterId, "long_term", item.content, item.weight, stamp)
        memoryRepository.trim(characterId, "long_term", settings.longTermMaxCount)
        return 1
    }

    /** 总结调用同样写用量统计（带用途标签）。 */
    private suspend fun complete(system: String, user: String, purpose: String): String {
        // Tries each usable config in order and returns the first streamed reply that completes.
        val candidates = RuntimeConfig.usable
        if (candidates.isEmpty()) error("未配置可用的 API")
        var last: Exception? = null
        for (config in candidates) {
            try {
                val messages = listOf(
                    ChatMessage("system", system),
                    ChatMessage("user", user),
                )
                val out = StringBuilder()
                var usage: ChatStreamEvent.Usage? = null
                // Delta texts are concatenated in order; if several Usage events arrive, the last
                // one is kept.
                chatClient.stream(config.toChatRequest(messages)).collect { event ->
                    when (event) {
                        is ChatStreamEvent.Delta -> out.append(event.text)
                        is ChatStreamEvent.Usage -> usage = event
                        else -> Unit
                    }
                }
                // Usage is recorded only when the stream reported it.
                usage?.let {
                    statsRepository.recordUsage(purpose, null, it.promptTokens, it.completionTokens, it.totalTokens)
                }
                return out.toString()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is kept and the loop moves on; if every config fails, the last
                // failure is thrown.
                last = e
                // 记忆总结静默切换到下一个模型（只写日志）
                ChatLogStore.append(
                    ChatLogStore.Kind.ERROR,
                    "记忆总结：模型 ${config.shownName} 不可用，尝试下一个",
                )
            }
        }
        throw last ?: IllegalStateException("无可用模型")
    }

    /**
     * The user role becomes 博士 and every other role becomes 干员; consecutive lines from the same
     * speaker are written without repeating the label.
     */
    private fun renderTranscript(messages: List<MessageEntity>): String {
        val sb = StringBuilder(
            "【视角】以下对话请从「干员」的视角理解：干员对博士的感受、态度与信任变化。\n\n",
        )
        var prev: String? = null
        for (message in messages) {
            val who = if (message.role == "user") "博士" else "干员"
            val content = message.content.trim()
            // A skipped blank message leaves prev unchanged, so the same speaker on both sides of
            // it stays merged.
            if (content.isEmpty()) continue
            if (who == prev) sb.appendLine(content) else sb.appendLine("$who：$content")
            prev = who
        }
        return sb.toString().trim()
    }

    /** 解析模型输出中的条目数组，按内容去重。 */
    private fun parseItems(raw: String): List<ExtractedMemory> {
        // A reply such as {"memories":[...]} is handled here too, since its first '[' starts the
        // inner array; the object branch is used only when no bracket pair is found.
        val block = extractBlock(raw, '[', ']')
        val arr = if (block != null) {
            runCatching { JSONArray(block) }.getOrNull()
        } else {
            extractBlock(raw, '{', '}')
                ?.let { runCatching { JSONObject(it).optJSONArray("memories") }.getOrNull() }
        } ?: return emptyList()
        val out = mutableListOf<ExtractedMemory>()
        for (i in 0 until arr.length()) {
            val content: String
            val weight: Int
            when (val entry = arr.opt(i)) {
                is JSONObject -> {
                    content = entry.optString("content").trim()
                    // Weight defaults to 3 and is clamped, so 9 becomes 5 and 0 becomes 1.
                    weight = entry.optInt("weight", 3).coerceIn(1, 5)
                }
                is String -> { content = entry.trim(); weight = 3 }
                else -> continue
            }
            if (content.isNotBlank()) out.add(ExtractedMemory(content, weight))
        }
        // Exact duplicate contents keep the first occurrence.
        return out.distinctBy { it.content }
    }

    /**
     * Returns the text from the first open character to its matching close by counting depth;
     * brackets inside JSON strings are counted too, and an unbalanced block returns null.
     */
    private fun extractBlock(text: String, open: Char, close: Char): String? {
        val start = text.indexOf(open)
        if (start < 0) return null
        var depth = 0
        for (i in start until text.length) {
            when (text[i]) {
                open -> depth++
                close -> { depth--; if (depth == 0) return text.substring(start, i + 1) }
            }
        }
        return null
    }

    private companion object {
        /**
         * Mid runs need 2 new short items, and long runs need 2 new mid items unless a weight-5
         * item triggers them.
         */
        const val MID_TRIGGER_NEW_SHORT = 2
        const val LONG_TRIGGER_NEW_MID = 2
        const val MAX_LOCKS = 512

        /**
         * Asks for the mood, status, trust_delta and trust_reason keys that extractStatus reads.
         */
        val STATUS_SYSTEM = """
            你是对话状态提取器。只输出 JSON，不要解释：
            {"mood":"不超过5个字的心情","status":"当前动作或地点，20字内","trust_delta":0,"trust_reason":""}
            视角要求：mood、status、trust_* 全部是「干员自己」的状态与感受，不是博士的。
            trust_delta 是「干员对博士」的信任值变化；trust_reason 必须以干员自己的视角写一句
            （例如「博士在危急时挡在我前面，让我第一次觉得可以放心依赖他」），不引用对话原文：
            - 默认 0，trust_reason 留空。日常寒暄、轻微玩笑、调侃、普通意见不合一律为 0。
            - 正向 +1~+3：友好互动、配合、关心；+4~+8：明显增进信任的重要事件（守护、坦诚、兑现承诺）；
              只有极其重大的情节（救命、誓言、长期托付）才可 +9~+15。
            - 负向 -1~-2：显著冲突、失望或伤害关系的行为；只有极其恶劣（虐待、背叛等严重伤害）才可 -3~-5。
            - 单轮硬上限：正向 15，负向 5；没有明确依据时必须为 0。
            若无法判断，mood 填「平静」，status 填「待机」，trust_delta 填 0，trust_reason 留空。
        """.trimIndent()

        /**
         * Layer prompts ask for a memories array of length 1; parseItems keeps only the first
         * entry in any case.
         */
        val SHORT_SYSTEM = """
            你是记忆整理器。阅读干员与博士的对话，从干员视角提取值得长期保留的事件与偏好。只输出 JSON：
            {"memories":[{"content":"一句话事实","weight":1}]}
            规则：只输出 1 条最值得记住的内容（memories 数组长度为 1）；
            合并重复；weight 取 1-5，只有重要里程碑 / 誓言才用 5。
        """.trimIndent()

        val MID_SYSTEM = """
            把以下短期记忆合并为一条更宏观的阶段经历。只输出 JSON：
            {"memories":[{"content":"...","weight":1}]}
            只输出 1 条（memories 数组长度为 1）；合并重复；从干员视角描述这段关系的变化；weight 取 1-5。
        """.trimIndent()

        val LONG_SYSTEM = """
            从以下记忆中提炼最核心的羁绊、里程碑或誓言。只输出 JSON：
            {"memories":[{"content":"...","weight":1}]}
            只输出 1 条（memories 数组长度为 1）；从干员视角描述；weight 取 1-5。
        """.trimIndent()
    }
}
