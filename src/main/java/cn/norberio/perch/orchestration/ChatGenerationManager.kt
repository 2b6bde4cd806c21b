/*
 * Runs each conversation's reply as a job in the app scope and mirrors its progress into two state
 * flows. active holds the text and reasoning streamed so far, and outcomes records how the last
 * round ended until a reader consumes it. start registers the job under a lock and publishes an
 * empty active entry before launching it. generate then saves the user message, streams from the
 * network or mock source, writes partial text at intervals and splits the finished reply into
 * bubbles. Cancellation and errors both keep received text as INTERRUPTED, and database writes are
 * dropped once the hub's epoch has moved on.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.StatsRepository
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MessageStatus
import cn.norberio.perch.network.ChatError
import cn.norberio.perch.network.ChatException
import cn.norberio.perch.network.ChatStreamEvent
import cn.norberio.perch.security.RuntimeConfig
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用级的回复生成管理器。
 *
 * 生成跑在应用作用域里，离开会话页后回复照常流式写入；每个会话同一时间至多一轮生成。
 * - [active]：各会话正在生成的回复（流式中的正文与思考过程）。
 * - [outcomes]：各会话最近一轮的结局，读取方处理后调用 [consumeOutcome]。
 * 人格切换期间由 [PersonaMaintenanceCoordinator] 通过 [setBlocked] 与 [stopAllAndAwait] 暂停生成。
 */
class ChatGenerationManager(
    private val conversationRepository: ConversationRepository,
    private val replyRouter: ReplyRouter,
    private val statsRepository: StatsRepository,
    private val memoryCoordinator: MemoryCoordinator,
    private val soundPlayer: UiSoundPlayer,
    private val hub: DatabaseHub,
    private val appScope: CoroutineScope,
) {
    /**
     * Keyed by conversationId; an entry exists from start until the job completes, however the
     * round ends.
     */
    private val _active = MutableStateFlow<Map<String, ActiveReply>>(emptyMap())
    val active: StateFlow<Map<String, ActiveReply>> = _active.asStateFlow()

    private val _outcomes = MutableStateFlow<Map<String, GenerationOutcome>>(emptyMap())
    val outcomes: StateFlow<Map<String, GenerationOutcome>> = _outcomes.asStateFlow()

    /**
     * Holds the running job per conversation. The key is removed on completion, and while it is
     * present start refuses a second round.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * generate reads this set when deciding whether to count the reply as unread.
     */
    private val viewing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Volatile so that start sees the latest value on any thread; start also checks the flag
     * inside the jobs lock.
     */
    @Volatile
    private var blocked = false

    fun isBlocked(): Boolean = blocked

    fun setBlocked(blocked: Boolean) {
        this.blocked = blocked
    }

    /**
     * True while any job is still registered, including one still finishing its cancellation
     * writes.
     */
    fun hasActiveGenerations(): Boolean = jobs.isNotEmpty()

    /** 会话页在前台：本会话的新回复不计未读。 */
    fun markViewing(conversationId: String) {
        viewing += conversationId
    }

    fun markNotViewing(conversationId: String) {
        viewing -= conversationId
    }

    fun consumeOutcome(conversationId: String) {
        _outcomes.update { it - conversationId }
    }

    /**
     * 启动一轮生成。被阻塞（人格切换中）或该会话已有生成在跑时返回 false，不做任何事。
     */
    fun start(input: GenerationInput): Boolean {
        val id = input.conversationId
        // The lock makes the check and the insert a single step, so two quick calls for the same
        // conversation cannot both launch.
        val job = synchronized(jobs) {
            if (blocked || jobs.containsKey(id)) return false
            // A LAZY start lets the completion handler and the active entry be set up before
            // generate can run.
            appScope.launch(start = CoroutineStart.LAZY) { generate(input) }.also { jobs[id] = it }
        }
        // The entry is published before the job runs, so a reply cancelled before its first event
        // still ends with the entry removed and the chat screen reloading.
        _outcomes.update { it - id }
        _active.update { it + (id to ActiveReply(id, input.assistantId, input.userMessageId, "", "")) }
        job.invokeOnCompletion {
            // The two-argument remove drops the entry only if it still maps to this job.
            jobs.remove(id, job)
            _active.update { it - id }
        }
        job.start()
        return true
    }

    /** 停止该会话的生成；已收到的正文以 INTERRUPTED 状态保留。 */
    fun cancel(conversationId: String) {
        // A conversation with no running job is ignored.
        jobs[conversationId]?.cancel()
    }

    /** 停止全部生成并等待它们收尾（写库完成）。 */
    suspend fun stopAllAndAwait() {
        // A snapshot is taken first, so jobs that remove themselves while cancelling do not affect
        // the iteration, and joinAll waits through each job's NonCancellable cleanup.
        val running = jobs.values.toList()
        running.forEach { it.cancel() }
        running.joinAll()
    }

    private suspend fun generate(input: GenerationInput) {
        val id = input.conversationId
        val text = StringBuilder()
        val reasoning = StringBuilder()
        var usage: ChatStreamEvent.Usage? = null
        // Set when the first text arrives; the streaming row and the bubbles keep this time so
        // they sort after the user message.
        var createdAt = 0L
        var lastWrite = 0L
        // The epoch is captured once per round, and writeAssistant compares the current epoch
        // against it.
        val epoch = hub.epochValue
        try {
            if (input.persistUserMessage) {
                conversationRepository.upsertMessage(
                    id = input.userMessageId,
                    conversationId = id,
                    role = "user",
                    text = input.userText,
                    sceneMode = input.sceneMode,
                )
            }
            soundPlayer.play(UiSoundPlayer.Cue.SEND)
            // 有可用的提供方时走联网来源，否则走本地模拟。
            val provider = RuntimeConfig.usable.firstOrNull()
            val source = if (provider != null) replyRouter.openAi() else replyRouter.mock()
            val request = PromptAssembler.assemble(
                provider = provider ?: MOCK_PROVIDER,
                personaPrompt = input.personaPrompt,
                turns = input.turns,
                loreEntries = input.loreEntries,
                timeText = input.timeText,
                memory = input.memory,
                replySettings = input.replySettings,
                dictionaryHits = input.dictionaryHits,
            )
            source.stream(request, input.operatorName, input.userText).collect { event ->
                when (event) {
                    is ChatStreamEvent.RequestSent -> ChatLogStore.append(
                        ChatLogStore.Kind.REQUEST,
                        "POST ${event.endpoint} · 模型 ${event.model} · ${event.messages.size} 条消息：" +
                            event.messages.joinToString("，") { "${it.role}(${it.contentLength})" },
                    )
                    is ChatStreamEvent.Delta -> {
                        // Each cue plays once, on the first non-empty chunk of reasoning or text,
                        // because the check runs before the append.
                        if (event.reasoning.isNotEmpty() && reasoning.isEmpty()) soundPlayer.play(UiSoundPlayer.Cue.THINKING)
                        if (event.text.isNotEmpty() && text.isEmpty()) soundPlayer.play(UiSoundPlayer.Cue.RECEIVE)
                        reasoning.append(event.reasoning)
                        text.append(event.text)
                        // The copy is applied only while the entry exists, so a late delta never
                        // recreates an entry that completion has already removed.
                        _active.update { replies ->
                            replies[id]?.let { replies + (id to it.copy(text = text.toString(), reasoning = reasoning.toString())) }
                                ?: replies
                        }
                        // The partial reply is stored as STREAMING at most once per interval, so
                        // an app killed mid-stream keeps what had arrived.
                        val now = System.currentTimeMillis()
                        // lastWrite starts at 0, so the first non-empty text is always written.
                        // After a write at t=1000, a chunk at t=1300 is skipped and one at t=1900
                        // is written.
                        if (text.isNotEmpty() && now - lastWrite >= PERSIST_INTERVAL_MS) {
                            if (createdAt == 0L) createdAt = now
                            writeAssistant(epoch, input, input.assistantId, text.toString(), MessageStatus.STREAMING, createdAt)
                            lastWrite = now
                        }
                    }
                    is ChatStreamEvent.Usage -> usage = event
                    ChatStreamEvent.Completed -> Unit
                }
            }
            // An empty segment list ends the round through fail, and no bubbles are written.
            val segments = ReplySegmenter.split(text.toString())
            if (segments.isEmpty()) {
                fail(id, "模型未返回任何内容，请重试。")
                return
            }
            // Each bubble gets createdAt plus its index, so three segments from t=5000 are stamped
            // 5000, 5001 and 5002, which keeps their order.
            if (createdAt == 0L) createdAt = System.currentTimeMillis()
            // The first bubble takes over the streaming row's id.
            segments.forEachIndexed { index, segment ->
                writeAssistant(
                    epoch,
                    input,
                    if (index == 0) input.assistantId else UUID.randomUUID().toString(),
                    segment,
                    MessageStatus.COMPLETE,
                    createdAt + index,
                )
            }
            usage?.let {
                statsRepository.recordUsage("chat", id, it.promptTokens, it.completionTokens, it.totalTokens)
            }
            conversationRepository.touch(id)
            // 只有不在前台查看的会话才累计未读。
            if (id !in viewing) conversationRepository.incrementUnread(id, segments.size)
            ChatLogStore.append(
                ChatLogStore.Kind.RESPONSE,
                "回复完成：${text.length} 字符，拆为 ${segments.size} 条气泡" +
                    (usage?.let { "，tokens ${it.promptTokens}+${it.completionTokens}=${it.totalTokens}" } ?: ""),
            )
            soundPlayer.play(UiSoundPlayer.Cue.DONE)
            input.operatorId?.let { memoryCoordinator.onReplyCompleted(it) }
            // The success outcome is published last, after stats, the unread count and the memory
            // hook have run.
            _outcomes.update { it + (id to GenerationOutcome(failed = false, message = "")) }
        } catch (e: CancellationException) {
            // NonCancellable lets the INTERRUPTED write and the logging finish even though this
            // coroutine is already cancelled. Rethrowing afterwards keeps the job marked as
            // cancelled.
            withContext(NonCancellable) {
                if (text.isNotEmpty()) {
                    writeAssistant(
                        epoch, input, input.assistantId, text.toString(), MessageStatus.INTERRUPTED,
                        createdAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
                    )
                }
                ChatLogStore.append(ChatLogStore.Kind.PROCESS, "生成已中止，保留 ${text.length} 字符")
                soundPlayer.play(UiSoundPlayer.Cue.STOP)
            }
            throw e
        } catch (e: Exception) {
            // A partial reply stays as INTERRUPTED so the chat offers retry.
            if (text.isNotEmpty()) {
                writeAssistant(
                    epoch, input, input.assistantId, text.toString(), MessageStatus.INTERRUPTED,
                    createdAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
                )
            }
            // Errors that are not a ChatException fall back to ChatError.Unknown for the message
            // shown to the user.
            fail(id, ((e as? ChatException)?.error ?: ChatError.Unknown).userMessage)
        }
    }

    /**
     * Records a failed outcome for readers of outcomes; it leaves active alone, since job
     * completion clears that entry.
     */
    private fun fail(conversationId: String, message: String) {
        ChatLogStore.append(ChatLogStore.Kind.ERROR, "生成失败：$message")
        soundPlayer.play(UiSoundPlayer.Cue.ERROR)
        _outcomes.update { it + (conversationId to GenerationOutcome(failed = true, message = message)) }
    }

    private suspend fun writeAssistant(
        epoch: Long,
        input: GenerationInput,
        messageId: String,
        content: String,
        status: String,
        createdAt: Long,
    ) {
        // After a persona switch the hub holds another persona's database; a late write from the
        // old round is dropped rather than landing there.
        if (hub.epochValue != epoch) return
        conversationRepository.upsertMessage(
            id = messageId,
            conversationId = input.conversationId,
            role = "assistant",
            text = content,
            createdAt = createdAt,
            status = status,
        )
    }

    private companion object {
        const val PERSIST_INTERVAL_MS = 800L

        /** 没有可用提供方时拼请求用的占位配置；本地模拟来源不读取它。 */
        val MOCK_PROVIDER = RuntimeConfig.Provider(
            id = "mock",
            baseUrl = "mock://local",
            model = "mock",
            apiKey = "",
            displayName = "本地模拟",
            vendorId = "custom_openai",
            protocol = "OPENAI",
            thinkingEnabled = false,
            thinkingLevel = "",
            thinkingBudget = 0,
            maxOutputTokens = 0,
        )
    }
}
