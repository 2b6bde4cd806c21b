/*
 * Runs the chat screen for one conversation. It loads the stored messages, merges in live replies
 * from the shared generation manager, and turns user actions into generation requests. All screen
 * data lives in one MutableStateFlow, which is updated by bootstrap, the collectors started in
 * init and the action handlers. OperatorCollector and the send and regenerate extensions write to
 * the same state through internal members. A send, retry or regenerate first adds messages and a
 * streaming placeholder, then launchRequest packs history, lore, memory, time text and dictionary
 * hits into a GenerationInput. When the reply ends, the list is reloaded so stored records replace
 * the placeholder.
 */
package cn.norberio.perch.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.DictionaryRepository
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.LoreRepository
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.PendingMessageRepository
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.model.MessageRecord
import cn.norberio.perch.data.model.Operator
import cn.norberio.perch.orchestration.ChatGenerationManager
import cn.norberio.perch.orchestration.DialogRole
import cn.norberio.perch.orchestration.DialogTurn
import cn.norberio.perch.orchestration.GenerationInput
import cn.norberio.perch.orchestration.PersonaPrompt
import cn.norberio.perch.orchestration.TimePromptBuilder
import cn.norberio.perch.security.RuntimeConfig
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Pattern for default custom times: four-digit year, then zero-padded month, day, hour and minute.
 */
private val TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Any stored role other than "user" becomes ASSISTANT, so stored records never become ERROR or
 * TIME entries. Reasoning is not copied, so reloaded messages carry the UiMessage default, and the
 * reasoning panel starts collapsed.
 */
private fun MessageRecord.toUiMessage() = UiMessage(
    id = id,
    role = if (role == "user") UiRole.USER else UiRole.ASSISTANT,
    text = text,
    createdAt = createdAt,
    reasoningExpanded = false,
    sceneMode = sceneMode,
)

/**
 * Takes the conversation id and an optional message id to scroll to. Several constructor
 * properties are internal so that OperatorCollector and the extension functions in this package
 * can reach the repositories and the manager.
 */
class ChatViewModel(
    internal val conversationId: String,
    initialMessageId: String?,
    internal val conversationRepository: ConversationRepository,
    internal val operatorRepository: OperatorRepository,
    private val loreRepository: LoreRepository,
    private val memoryRepository: MemoryRepository,
    internal val pendingMessageRepository: PendingMessageRepository,
    private val dictionaryRepository: DictionaryRepository,
    internal val generationManager: ChatGenerationManager
) : ViewModel() {

    // Single source of screen state. It is internal so package-level helpers can update it, and
    // the initial message id only seeds scrollTargetMessageId.
    internal val _state = MutableStateFlow(
        ChatUiState(scrollTargetMessageId = initialMessageId)
    )
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    // OperatorCollector sets this on every operator emission, including null. launchRequest reads
    // its id, name and reply settings, and falls back to state values while it is null.
    internal var activeOperator: Operator? = null
    // Latest lore list. The flow's errors are swallowed, so it keeps the last list, which starts
    // empty. launchRequest keeps only the entries that have no operator or the active operator's
    // id.
    internal var loreEntries: List<LoreEntry> = emptyList()
    // Set to true on the first non-null operator emission and never reset, so the stored custom
    // time is adopted once per ViewModel.
    internal var operatorLoaded = false
    // Set by rememberTimeUse before each send, retry or regenerate. It holds non-blank time text
    // only in custom mode and is null otherwise.
    internal var timeUsedThisRound: String? = null
    // Messages with createdAt at or below this value are left out of the model history and of
    // retry and regenerate lookups, but stay on screen. It is 0 when there is no operator, which
    // keeps every message.
    private var historyCutoff = 0L
    // Rebuilt by OperatorCollector on each emission. It is null when there is no operator or when
    // building the prompt failed.
    internal var personaPrompt: PersonaPrompt? = null

    init {
        // bootstrap runs once. The collectors below are separate coroutines, so their first
        // updates may land before or after it.
        viewModelScope.launch { bootstrap() }
        // 流式与终态收集在整个 ViewModel 生命周期内运行，与 bootstrap 是否成功无关。
        viewModelScope.launch {
            // The active map is keyed by conversation id, so each emission comes down to this
            // conversation's reply or null.
            generationManager.active.collect { replies ->
                val reply = replies[conversationId]
                _state.update { current ->
                    when {
                        reply != null -> {
                            // When a message with the reply's assistant id is already listed (for
                            // example the placeholder from launchRequest), only its text and
                            // reasoning are patched. Otherwise a new streaming message is
                            // appended, as when the screen opens mid-reply.
                            val exists = current.messages.any { it.id == reply.assistantId }
                            current.copy(
                                isStreaming = true,
                                retryAvailable = false,
                                error = null,
                                messages = if (exists) {
                                    current.messages.map {
                                        if (it.id == reply.assistantId) {
                                            it.copy(
                                                text = reply.text,
                                                reasoning = reply.reasoning,
                                                isStreaming = true
                                            )
                                        } else {
                                            it
                                        }
                                    }
                                } else {
                                    current.messages + UiMessage(
                                        id = reply.assistantId,
                                        role = UiRole.ASSISTANT,
                                        text = reply.text,
                                        reasoning = reply.reasoning,
                                        isStreaming = true
                                    )
                                }
                            )
                        }

                        else -> current.copy(isStreaming = false)
                    }
                }
                // Any emission that lacks this conversation triggers a reload, including emissions
                // caused by changes to other conversations.
                if (reply == null) {
                    // 回复结束后重新加载，用落库的消息替换流式占位。
                    reloadAfterGeneration()
                }
            }
        }
        viewModelScope.launch {
            // Outcome maps that don't include this conversation are skipped entirely.
            generationManager.outcomes.collect { outcomes ->
                if (conversationId !in outcomes) return@collect
                // GenerationOutcomeCollector consumes the outcome: a failure lands in the list, a
                // success clears the custom time that timeUsedThisRound says this round used.
                GenerationOutcomeCollector(this@ChatViewModel).emit(outcomes)
                // The reload brings in the stored reply and recomputes retryAvailable.
                // reloadAfterGeneration keeps ERROR entries already in the list, so a failure
                // added by the outcome collector survives it.
                reloadAfterGeneration()
            }
        }
        viewModelScope.launch {
            // hasProvider is true as long as at least one provider is configured.
            RuntimeConfig.providers.collect { providers ->
                _state.update { it.copy(hasProvider = providers.isNotEmpty()) }
            }
        }
        viewModelScope.launch {
            SettingsStore.showReasoning.collect { enabled ->
                _state.update { it.copy(showReasoning = enabled) }
            }
        }
        viewModelScope.launch {
            // Turning the extra scene option off forces composerMode back to "dialogue".
            // currentSceneMode then returns null, so new messages carry no scene mode.
            SettingsStore.extraScene.collect { enabled ->
                _state.update { current ->
                    current.copy(
                        extraScene = enabled,
                        composerMode = if (enabled) current.composerMode else "dialogue"
                    )
                }
            }
        }
        viewModelScope.launch {
            // Pending items are kept apart from messages. Each one is shown as a USER entry
            // flagged isPending, and its createdAt is the time of this emission.
            pendingMessageRepository.observe(conversationId).collect { pending ->
                _state.update {
                    it.copy(
                        pendingMessages = pending.map { item ->
                            UiMessage(
                                id = item.id,
                                role = UiRole.USER,
                                text = item.text,
                                sceneMode = item.sceneMode,
                                isPending = true,
                            )
                        }
                    )
                }
            }
        }
        viewModelScope.launch {
            // Lore errors are swallowed, so the last received list stays in use.
            loreRepository.observeEntries()
                .catch { }
                .collect { entries -> loreEntries = entries }
        }
        viewModelScope.launch {
            // The doctor's own record supplies the display name and avatar; errors leave them
            // unchanged.
            operatorRepository.observeOperator(DOCTOR_ID)
                .catch { }
                .collect { doctor ->
                    _state.update { it.copy(doctorName = doctor?.nameCn, doctorAvatar = doctor?.displayAvatar) }
                }
        }
    }

    // Loads the conversation header, history cutoff and stored messages once. A missing
    // conversation or the doctor's own conversation ends with isLoading false and an error set,
    // which blocks onSend and onPreSend. Cancellation is rethrown so it never turns into an
    // on-screen error, while other exceptions are logged and shown.
    private suspend fun bootstrap() {
        try {
            val info = conversationRepository.conversationById(conversationId)
            if (info == null) {
                _state.update { it.copy(isLoading = false, error = "会话不存在或已被删除。") }
                return
            }
            // 博士本人的会话不开放对话。
            if (info.operatorId == DOCTOR_ID) {
                _state.update { it.copy(isLoading = false, error = "博士不能与自己对话。") }
                return
            }
            conversationRepository.touch(conversationId)
            val operatorId = info.operatorId
            // Without an operator the cutoff stays 0, so every stored message counts as history.
            val cutoff = operatorId
                ?.let { memoryRepository.historyCutoff(it) }
                ?: 0L
            historyCutoff = cutoff
            if (operatorId != null) {
                // Both observers collect endless flows, so each runs in its own coroutine and
                // bootstrap can go on to load messages.
                viewModelScope.launch { observeOperator(operatorId) }
                viewModelScope.launch {
                    memoryRepository.observeStatus(operatorId).collect { status ->
                        _state.update { it.copy(mood = status?.mood.orEmpty(), statusText = status?.status.orEmpty()) }
                    }
                }
            }
            val messages = conversationRepository.loadMessages(conversationId)
            // A reply that is already streaming, for instance one started before this screen
            // opened, is appended as a placeholder so it shows before the active collector's next
            // emission.
            val activeReply = generationManager.active.value[conversationId]
            val uiMessages = messages.map { record -> record.toUiMessage() }.toMutableList()
            if (activeReply != null) {
                uiMessages += UiMessage(
                    id = activeReply.assistantId,
                    role = UiRole.ASSISTANT,
                    text = activeReply.text,
                    reasoning = activeReply.reasoning,
                    isStreaming = true
                )
            }
            // Only the newest stored message is checked, and only if it is newer than the cutoff.
            // Retry is offered when it is a user message or a reply whose status isn't "complete".
            // For example, a user message at cutoff + 1 with no reply gives true, and a message at
            // or below the cutoff gives false.
            val displayed = messages.lastOrNull()?.takeIf { it.createdAt > cutoff }
            _state.update {
                it.copy(
                    isLoading = false,
                    operatorId = info.operatorId,
                    title = info.title,
                    historyCutoff = cutoff,
                    messages = uiMessages,
                    isStreaming = activeReply != null,
                    retryAvailable = activeReply == null &&
                        displayed?.let { last ->
                            last.role == "user" || last.status != "complete"
                        } == true
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ChatLogStore.append(ChatLogStore.Kind.ERROR, "会话读取失败：${e.message}")
            _state.update { it.copy(isLoading = false, error = "会话读取失败：${e.message ?: "未知错误"}") }
        }
    }

    // Collects the operator for the rest of the ViewModel's life. A flow error ends collection
    // quietly and leaves the last persona and state in place.
    private suspend fun observeOperator(operatorId: String) {
        operatorRepository.observeOperator(operatorId)
            .catch { }
            .collect { operator ->
                val firstLoad = !operatorLoaded && operator != null
                // Every emission rebuilds the persona prompt (with the portrait in use) and syncs
                // name, avatar and time mode; the time settings below are taken on the first
                // non-null emission only.
                OperatorCollector(this).emit(operator)
                // firstLoad is computed before OperatorCollector sets operatorLoaded, so this
                // branch still sees the first load.
                if (firstLoad && operator != null) {
                    // 时间模式与自定义时间仅对可扮演角色生效，其余角色固定使用默认模式。
                    _state.update {
                        it.copy(
                            isPlayableOperator = operator.isPlayable,
                            timeMode = if (operator.isPlayable) operator.timeMode else "default",
                            customTime = if (operator.isPlayable) {
                                // A playable operator with no saved time gets the current time.
                                // This overrides the empty string OperatorCollector has just
                                // written.
                                operator.customTime ?: defaultCustomTime()
                            } else {
                                it.customTime
                            }
                        )
                    }
                }
            }
    }

    fun onInputChange(text: String) {
        _state.update { it.copy(input = text) }
    }

    // Pending items are deleted only from the pending store, and its observer updates the list. A
    // reply that is still streaming can't be deleted. A stored message is marked deleted first,
    // then dropped locally, and retry is turned off.
    fun onDeleteMessage(id: String, isPending: Boolean) {
        if (isPending) {
            viewModelScope.launch { pendingMessageRepository.delete(id) }
            return
        }
        val currentReply = generationManager.active.value[conversationId]
        if (currentReply?.assistantId == id) {
            return
        }
        viewModelScope.launch {
            conversationRepository.markMessageDeleted(id)
            _state.update { current ->
                current.copy(
                    messages = current.messages.filterNot { it.id == id },
                    retryAvailable = false
                )
            }
        }
    }

    // Saves to the operator on every call once an operator id is known, so each edit launches one
    // write. Clearing timeUsedNotice hides any earlier notice.
    fun onCustomTimeChange(text: String) {
        _state.update { it.copy(customTime = text, timeUsedNotice = null) }
        val operatorId = _state.value.operatorId
        if (operatorId != null) {
            viewModelScope.launch {
                operatorRepository.setCustomTime(operatorId, text)
            }
        }
    }

    fun onToggleReasoning(messageId: String) {
        _state.update { current ->
            current.copy(
                messages = current.messages.map {
                    if (it.id == messageId) it.copy(reasoningExpanded = !it.reasoningExpanded) else it
                }
            )
        }
    }

    // Values other than the two known modes are ignored.
    fun onSelectComposerMode(mode: String) {
        if (mode == "dialogue" || mode == "scene") {
            _state.update { it.copy(composerMode = mode) }
        }
    }

    // Queues the trimmed input as a pending message instead of sending it, under the same guards
    // as onSend. The input is cleared only after enqueue returns, and the pending observer then
    // shows the message.
    fun onPreSend() {
        if (generationManager.isBlocked() || _state.value.isStreaming || _state.value.isLoading ||
            _state.value.error != null
        ) {
            return
        }
        val text = _state.value.input.trim()
        if (text.isEmpty()) {
            return
        }
        val mode = currentSceneMode()
        viewModelScope.launch {
            pendingMessageRepository.enqueue(conversationId, text, mode)
            _state.update { it.copy(input = "") }
        }
    }

    // Takes one of two paths. With no pending messages, the input becomes a single user message
    // that the request persists. Otherwise every pending item plus any typed text is stored here
    // first and sent as one batch, anchored on its last message.
    fun onSend() {
        if (generationManager.isBlocked() || _state.value.isStreaming || _state.value.isLoading ||
            _state.value.error != null
        ) {
            return
        }
        val text = _state.value.input.trim()
        val pending = _state.value.pendingMessages
        if (text.isEmpty() && pending.isEmpty()) {
            return
        }
        val timeText = resolveTimeText()
        // Must follow resolveTimeText, since it records the text that this round will send.
        rememberTimeUse(timeText)
        if (pending.isEmpty()) {
            val messageId = newId()
            val mode = currentSceneMode()
            ChatLogStore.append(ChatLogStore.Kind.PROCESS, "用户输入 ${text.length} 字符")
            // The message shows at once. persistUserMessage = true leaves storing it to the
            // generation request.
            _state.update { current ->
                current.copy(
                    messages = current.messages + UiMessage(
                        id = messageId,
                        role = UiRole.USER,
                        text = text,
                        createdAt = System.currentTimeMillis(),
                        sceneMode = mode
                    ),
                    input = "",
                    error = null
                )
            }
            viewModelScope.launch {
                launchRequest(
                    userMessageId = messageId,
                    text = text,
                    timeText = timeText,
                    persistUserMessage = true,
                    newUserMessageIds = listOf(messageId),
                    sceneMode = mode
                )
            }
            return
        }

        val mode = currentSceneMode()
        // Each pending item gets a fresh id, not its pending id, and keeps its own scene mode,
        // while typed text uses the current mode. For example, two pending items plus typed text
        // make a batch of three, anchored on the typed message.
        val batch = pending.map { item ->
            UiMessage(
                id = newId(),
                role = UiRole.USER,
                text = item.text,
                createdAt = System.currentTimeMillis(),
                sceneMode = item.sceneMode
            )
        } + (
            if (text.isEmpty()) {
                emptyList()
            } else {
                listOf(
                    UiMessage(
                        id = newId(),
                        role = UiRole.USER,
                        text = text,
                        createdAt = System.currentTimeMillis(),
                        sceneMode = mode
                    )
                )
            }
        )
        // batch can't be empty here, because pending is non-empty.
        val anchor = batch.last()
        ChatLogStore.append(ChatLogStore.Kind.PROCESS, "合并发送 ${batch.size} 条用户消息")
        viewModelScope.launch {
            // The messages are stored in order before the request, which is why launchRequest gets
            // persistUserMessage = false.
            batch.forEach { message ->
                conversationRepository.upsertMessage(
                    id = message.id,
                    conversationId = conversationId,
                    role = "user",
                    text = message.text,
                    createdAt = message.createdAt,
                    sceneMode = message.sceneMode
                )
            }
            // Deleting the pending entries lets the pending observer empty pendingMessages.
            _state.value.pendingMessages.forEach { pendingMessageRepository.delete(it.id) }
            _state.update { current ->
                current.copy(messages = current.messages + batch, input = "")
            }
            // Only the anchor's text becomes userText, which dictionary search also uses, while
            // newUserMessageIds lists the whole batch.
            launchRequest(
                userMessageId = anchor.id,
                text = anchor.text,
                timeText = timeText,
                persistUserMessage = false,
                newUserMessageIds = batch.map { it.id },
                sceneMode = anchor.sceneMode
            )
        }
    }

    // Requests a reply again for the latest user message after the cutoff, without adding or
    // removing messages. It does nothing while blocked or streaming, or when there is no such
    // message.
    fun onRetry() {
        if (generationManager.isBlocked() || _state.value.isStreaming) {
            return
        }
        val persisted = _state.value.messages
        val lastUser = persisted.lastOrNull {
            it.role == UiRole.USER && it.createdAt > historyCutoff
        } ?: return
        val timeText = resolveTimeText()
        rememberTimeUse(timeText)
        // Cleared here at once, whereas launchRequest clears it only when the coroutine runs.
        _state.update { it.copy(retryAvailable = false) }
        viewModelScope.launch {
            launchRequest(
                userMessageId = lastUser.id,
                text = lastUser.text,
                timeText = timeText,
                persistUserMessage = true,
                newUserMessageIds = listOf(lastUser.id),
                sceneMode = lastUser.sceneMode
            )
        }
    }

    // Replaces everything after the last user message that is newer than the cutoff. It returns if
    // there is no such message or if that message is last, since then there is no reply to
    // replace. For example, [U1, A1, U2, A2, A3] gives index 2: A2 and A3 are dropped and marked
    // deleted, and U2 is sent again.
    fun onRegenerate() {
        if (generationManager.isBlocked() || _state.value.isStreaming) {
            return
        }
        val persisted = _state.value.messages
        val lastPersistedUserIndex = persisted.indexOfLast { message ->
            message.role == UiRole.USER && message.createdAt > historyCutoff
        }
        if (lastPersistedUserIndex < 0 || lastPersistedUserIndex == persisted.lastIndex) {
            return
        }
        val timeText = resolveTimeText()
        rememberTimeUse(timeText)
        val source = persisted[lastPersistedUserIndex]
        // 丢弃最后一条用户消息之后的回复，由重新生成的回复取代。
        val retryMessageIds = persisted.drop(lastPersistedUserIndex + 1).map { it.id }
        // The trim uses the index taken from the earlier snapshot.
        _state.update { current ->
            current.copy(
                messages = current.messages.take(lastPersistedUserIndex + 1),
                retryAvailable = false,
                error = null
            )
        }
        viewModelScope.launch {
            // The dropped messages are marked deleted one by one before the new request starts.
            retryMessageIds.forEach { conversationRepository.markMessageDeleted(it) }
            launchRequest(
                userMessageId = source.id,
                text = source.text,
                timeText = timeText,
                persistUserMessage = true,
                newUserMessageIds = listOf(source.id),
                sceneMode = source.sceneMode
            )
        }
    }

    // Only asks the manager to cancel. The streaming state ends when the active or outcome
    // collectors see the change.
    fun onStopStreaming() {
        ChatLogStore.append(ChatLogStore.Kind.PROCESS, "用户取消了本次请求")
        generationManager.cancel(conversationId)
    }

    // Adds an empty streaming placeholder, builds the request from the current state and starts it
    // on the shared manager. It is internal so the send and regenerate tails in this package can
    // call it. If the manager refuses to start, the placeholder is removed and an error is shown.
    internal suspend fun launchRequest(
        userMessageId: String,
        text: String,
        timeText: String,
        persistUserMessage: Boolean,
        newUserMessageIds: List<String>,
        sceneMode: String?
    ) {
        val assistantId = newId()
        _state.update { current ->
            // 以新的流式占位替换旧的失败消息。
            val visibleMessages = current.messages.filter { it.role != UiRole.ERROR }
            current.copy(
                messages = visibleMessages + UiMessage(
                    id = assistantId,
                    role = UiRole.ASSISTANT,
                    text = "",
                    createdAt = System.currentTimeMillis(),
                    isStreaming = true
                ),
                isStreaming = true,
                retryAvailable = false,
                error = null
            )
        }

        val contextMessages = mutableListOf<DialogTurn>()
        // Read after the placeholder update, so it includes the user messages the caller just
        // added.
        val dialogCandidates = _state.value.messages
            // 错误消息仅用于展示，不作为对话历史发给模型；同时排除本轮的助手占位。
            .filter { it.role != UiRole.ERROR && it.text.isNotBlank() && it.id != assistantId }
            .filter { it.createdAt > historyCutoff }
        dialogCandidates.forEach { m ->
            val role = if (m.role == UiRole.USER) DialogRole.USER else DialogRole.ASSISTANT
            val promptText = promptText(m)
            val previous = contextMessages.lastOrNull()
            // Consecutive assistant entries are merged into one turn joined by a blank line, while
            // consecutive user entries stay separate. For example, [U, A1, A2, U] becomes three
            // turns, the middle one holding A1 and A2's prompt text.
            if (role == DialogRole.ASSISTANT && previous?.role == DialogRole.ASSISTANT) {
                contextMessages[contextMessages.lastIndex] = previous.copy(
                    text = previous.text + "\n\n" + promptText
                )
            } else {
                contextMessages += DialogTurn(role, promptText)
            }
        }

        val effectiveLore = loreEntries.filter { entry ->
            entry.operatorId == null || entry.operatorId == activeOperator?.id
        }
        // Without an operator there is no memory context.
        val memoryContext = activeOperator?.id?.let { memoryRepository.promptContext(it) }
        // 词典检索开启时，用本轮用户输入检索词典，命中片段随请求一并传入。
        val dictionaryEnabled = SettingsStore.dictRetrieval.value
        val dictionaryExcerpts = if (dictionaryEnabled) dictionaryRepository.search(text) else emptyList()
        // Operator id and name fall back to state values while no operator record has arrived.
        val input = GenerationInput(
            conversationId = conversationId,
            operatorId = activeOperator?.id ?: _state.value.operatorId,
            operatorName = activeOperator?.nameCn ?: _state.value.operatorName,
            assistantId = assistantId,
            userMessageId = userMessageId,
            userText = text,
            persistUserMessage = persistUserMessage,
            newUserMessageIds = newUserMessageIds,
            sceneMode = sceneMode,
            turns = contextMessages,
            personaPrompt = personaPrompt,
            loreEntries = effectiveLore,
            timeText = timeText,
            memory = memoryContext,
            replySettings = activeOperator?.replySettings,
            dictionaryHits = dictionaryExcerpts
        )
        if (!generationManager.start(input)) {
            // 未能启动生成：移除占位并提示稍后重试。
            _state.update { current ->
                current.copy(
                    messages = current.messages.filterNot { it.id == assistantId },
                    isStreaming = false,
                    error = "上一条回复仍在生成中，请稍候再试。"
                )
            }
        }
    }

    /** 按时间模式生成本轮时间文案；自定义时间非空时同时保存到角色。 */
    private fun resolveTimeText(): String {
        val current = _state.value
        // Only custom mode with non-blank text clears the notice and saves the trimmed text. The
        // builder below gets mode and customTime from the snapshot taken before these updates.
        if (current.timeMode == "custom") {
            val manual = current.customTime.trim()
            if (manual.isNotEmpty()) {
                _state.update { it.copy(timeUsedNotice = null) }
                current.operatorId?.let { id ->
                    viewModelScope.launch {
                        operatorRepository.setCustomTime(id, manual)
                    }
                }
            }
        }
        return TimePromptBuilder.build(
            mode = current.timeMode,
            customTime = current.customTime,
            now = LocalDateTime.now()
        )
    }

    fun onFillCustomTime() {
        onCustomTimeChange(defaultCustomTime())
    }

    // Current local time in TIME_FORMATTER's pattern. It is used by onFillCustomTime and when a
    // playable operator has no saved time.
    private fun defaultCustomTime(): String {
        return LocalDateTime.now().format(TIME_FORMATTER)
    }

    // A scene mode is recorded only when the extra scene option is on. Otherwise messages carry
    // null, which promptText sends as plain text.
    private fun currentSceneMode(): String? {
        val current = _state.value
        return if (current.extraScene) current.composerMode else null
    }

    // Wraps scene and dialogue messages in labelled blocks, with scene text also inside full-width
    // parentheses. null or any other mode passes the text unchanged.
    private fun promptText(message: UiMessage): String {
        return when (message.sceneMode) {
            "scene" -> "【场景描述】\n（${message.text}）"
            "dialogue" -> "【对话内容】\n${message.text}"
            else -> message.text
        }
    }

    // Keeps the text only in custom mode when it is non-blank, otherwise null, so each round
    // overwrites the previous value.
    private fun rememberTimeUse(timeText: String) {
        val state = _state.value
        timeUsedThisRound =
            timeText.takeIf { state.timeMode == "custom" && !it.isNullOrBlank() }
    }

    // Replaces the list with stored messages and puts ERROR entries, which exist only in the UI,
    // back at the end. This also removes any streaming placeholder. Retry follows the same rule as
    // in bootstrap.
    internal suspend fun reloadAfterGeneration() {
        val messages = conversationRepository.loadMessages(conversationId)
        val displayed = messages.lastOrNull()?.takeIf { it.createdAt > historyCutoff }
        _state.update { current ->
            val failureMessages = current.messages.filter { it.role == UiRole.ERROR }
            current.copy(
                messages = messages.map { message -> message.toUiMessage() } + failureMessages,
                isStreaming = false,
                retryAvailable = displayed?.let { last ->
                    last.role == "user" || last.status != "complete"
                } == true
            )
        }
    }

    /** 会话页进入前台：标记为正在查看，清零未读并刷新历史截断点；没有进行中的回复时重新加载消息。 */
    fun onScreenVisible() {
        generationManager.markViewing(conversationId)
        viewModelScope.launch {
            conversationRepository.clearUnread(conversationId)
            // Without an operator, the cutoff is not refreshed and nothing is reloaded.
            val operatorId = _state.value.operatorId ?: return@launch
            historyCutoff = memoryRepository.historyCutoff(operatorId)
            _state.update { it.copy(historyCutoff = historyCutoff) }
            // While a reply streams, a reload here would replace the streaming placeholder with
            // stored records, so the active collector keeps the list.
            if (generationManager.active.value[conversationId] != null) {
                return@launch
            }
            val messages = conversationRepository.loadMessages(conversationId)
            val displayed = messages.lastOrNull()?.takeIf { it.createdAt > historyCutoff }
            // Same rebuild as reloadAfterGeneration, but isStreaming is left unchanged.
            _state.update { current ->
                val failureMessages = current.messages.filter { it.role == UiRole.ERROR }
                current.copy(
                    messages = messages.map { message -> message.toUiMessage() } + failureMessages,
                    retryAvailable = displayed?.let { last ->
                        last.role == "user" || last.status != "complete"
                    } == true
                )
            }
        }
    }

    /** 会话页离开前台：取消"正在查看"标记。 */
    fun onScreenHidden() {
        generationManager.markNotViewing(conversationId)
    }

    override fun onCleared() {
        // Clears the viewing flag as well when the ViewModel is destroyed, so the flag doesn't
        // outlive it.
        generationManager.markNotViewing(conversationId)
        super.onCleared()
    }

    // Random UUID string, used both for user messages and for assistant placeholders.
    internal fun newId(): String = UUID.randomUUID().toString()

    private companion object {
        // Operator id of the doctor's own record. Conversations with this operator are refused,
        // and the record supplies the doctor's name and avatar.
        const val DOCTOR_ID = "Doctor"
    }
}
