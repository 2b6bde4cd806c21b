package cn.norberio.perch.orchestration

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.Persona
import cn.norberio.perch.data.StatsRepository
import cn.norberio.perch.data.local.ConversationEntity
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MessageStatus
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.network.AnthropicChatClient
import cn.norberio.perch.network.ChatError
import cn.norberio.perch.network.OpenAiCompatibleChatClient
import cn.norberio.perch.network.RoutingChatClient
import cn.norberio.perch.security.RuntimeConfig
import cn.norberio.perch.stubs.Stubs
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 回复生成：来源选择、流式写库、拆成气泡、中止与失败，均经真实仓储与数据库。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatGenerationManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; the scope is shared by the
     * manager and the memory coordinator and is cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var hub: DatabaseHub
    private lateinit var shared: SharedDatabase
    private lateinit var conversations: ConversationRepository
    private lateinit var manager: ChatGenerationManager
    private val conversationId = "c1"

    @Before
    fun setUp() = runBlocking {
        // A random database file name gives every test its own persona database.
        hub = DatabaseHub(app).apply { openNow(Persona("t", "测试", "gen-${UUID.randomUUID()}.db", 0L, 0)) }
        // The in-memory shared database is where token usage rows land; it is discarded on close.
        shared = Room.inMemoryDatabaseBuilder(app, SharedDatabase::class.java).build()
        conversations = ConversationRepository(hub, shared, Dispatchers.IO)
        val stats = StatsRepository(hub, shared, Dispatchers.IO)
        val sound = UiSoundPlayer(app)
        val client = RoutingChatClient(OpenAiCompatibleChatClient(), AnthropicChatClient())
        val memory = MemoryCoordinator(MemoryRepository(hub, Dispatchers.IO), client, scope, stats, Dispatchers.IO, hub, sound)
        manager = ChatGenerationManager(
            conversations, ReplyRouter(OpenAiReplySource(client), MockReplySource()), stats, memory, sound, hub, scope,
        )
        // Messages need an existing conversation row, and its unreadCount is checked later.
        hub.require().conversationDao().upsert(ConversationEntity(conversationId, null, 0L, 0L, title = "测试会话"))
    }

    @After
    fun tearDown() {
        scope.cancel()
        hub.close()
        shared.close()
        // RuntimeConfig is process-wide; clearing it keeps a provider from one test from turning
        // another's mock round into a provider round.
        RuntimeConfig.replaceAll(emptyList())
    }

    /**
     * Builds a minimal round: the user message is persisted, and the dialog has just that one user
     * turn, with no scene, lore, memory or reply settings.
     */
    private fun input(text: String) = GenerationInput(
        conversationId = conversationId, operatorId = null, operatorName = "阿米娅",
        assistantId = UUID.randomUUID().toString(), userMessageId = UUID.randomUUID().toString(), userText = text,
        persistUserMessage = true, newUserMessageIds = emptyList(), sceneMode = null,
        turns = listOf(DialogTurn(DialogRole.USER, text)), personaPrompt = null, loreEntries = emptyList(),
        timeText = null, memory = null, replySettings = null,
    )

    /**
     * Waits until the conversation id is no longer a key of active, i.e. the round has ended;
     * after 20 s withTimeout throws and fails the test.
     */
    private fun awaitIdle() = runBlocking { withTimeout(20_000) { manager.active.first { conversationId !in it } } }

    @Test
    fun replyWithoutProviderComesFromMockAndLandsAsBubbles() = runBlocking {
        assertTrue(manager.start(input("今天的训练安排是什么？")))
        // A second round for the same conversation is refused while the first one runs.
        assertFalse(manager.start(input("再说一遍")))
        // Catches the round mid-stream: the live entry already holds text, and the mock is
        // expected to stream reasoning alongside it.
        val streamed = withTimeout(20_000) { manager.active.first { it[conversationId]?.text?.isNotEmpty() == true } }
        assertTrue(streamed.getValue(conversationId).reasoning.isNotEmpty())
        awaitIdle()

        // Outcomes keep the last result per conversation, and they outlive the active entry.
        assertEquals(false, manager.outcomes.value.getValue(conversationId).failed)
        val messages = conversations.loadMessages(conversationId)
        assertEquals("user", messages.first().role)
        val bubbles = messages.drop(1)
        // The mock reply is stored as several bubbles; the first two are a header and an echo of
        // the user text that uses the operator name.
        assertEquals(listOf("（本地模拟回复）", "阿米娅：我在听。你方才说的是「今天的训练安排是什么？」。"), bubbles.take(2).map { it.text })
        assertTrue(bubbles.last().text.startsWith("配置 Base URL"))
        assertTrue(bubbles.all { it.role == "assistant" && it.status == MessageStatus.COMPLETE })
        // Nobody was viewing the conversation, so every bubble counts as unread.
        assertEquals(bubbles.size, hub.require().conversationDao().byId(conversationId)!!.unreadCount)
    }

    @Test
    fun cancelMidStreamKeepsPartialReplyAsInterrupted() = runBlocking {
        manager.markViewing(conversationId)
        manager.start(input("讲个故事"))
        // Waits for at least 6 characters so the cancel lands after some text but, as the length
        // check below shows, before the full reply.
        val partial = withTimeout(20_000) { manager.active.first { (it[conversationId]?.text?.length ?: 0) >= 6 } }
            .getValue(conversationId).text
        manager.cancel(conversationId)
        awaitIdle()

        val reply = conversations.loadMessages(conversationId).last()
        assertEquals(MessageStatus.INTERRUPTED, reply.status)
        assertTrue(reply.text.startsWith(partial))
        // Stays under 40 characters, so the stored text is the cut-off partial rather than a
        // completed reply.
        assertTrue(reply.text.length < 40)
        // markViewing above means the interrupted bubble is not counted as unread.
        assertEquals(0, hub.require().conversationDao().byId(conversationId)!!.unreadCount)
    }

    @Test
    fun providerReplyRecordsUsageAndHttpErrorEndsAsFailure() = runBlocking {
        val urls = Stubs.start()
        fun provider(key: String) = RuntimeConfig.Provider(
            id = "p", baseUrl = urls.openAi, model = "stand-in-chat", apiKey = key, displayName = "替身",
            vendorId = "custom_openai", protocol = "OPENAI", thinkingEnabled = false, thinkingLevel = "",
            thinkingBudget = 0, maxOutputTokens = 0,
        )
        RuntimeConfig.replaceAll(listOf(provider("test-key")))
        manager.start(input("博士，今天的任务呢？"))
        awaitIdle()
        val bubbles = conversations.loadMessages(conversationId).drop(1)
        assertTrue(bubbles.size >= 3)
        assertTrue(bubbles.any { it.text.contains("博士，今天的任务呢？") })
        // Exactly one usage row with purpose "chat" is expected from the provider round.
        assertTrue(shared.tokenUsageDao().allOnce().single { it.purpose == "chat" }.totalTokens > 0)

        RuntimeConfig.replaceAll(listOf(provider("[stub:http=401]")))
        manager.start(input("再来"))
        awaitIdle()
        val outcome = manager.outcomes.value.getValue(conversationId)
        assertTrue(outcome.failed)
        // The failed outcome carries the user-facing message of the mapped ChatError.
        assertEquals(ChatError.InvalidKey.userMessage, outcome.message)
    }
}
