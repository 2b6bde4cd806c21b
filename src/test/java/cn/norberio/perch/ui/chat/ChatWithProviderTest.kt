package cn.norberio.perch.ui.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import cn.norberio.perch.MainActivity
import cn.norberio.perch.await
import cn.norberio.perch.waitForText
import cn.norberio.perch.tap
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.PendingMessageRepository
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.data.ProviderInput
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.model.MessageRecord
import cn.norberio.perch.orchestration.ChatGenerationManager
import cn.norberio.perch.orchestration.PersonaMaintenanceCoordinator
import cn.norberio.perch.security.RuntimeConfig
import cn.norberio.perch.stubs.AndroidKeyStoreStandIn
import cn.norberio.perch.stubs.Stubs
import cn.norberio.perch.ui.navigation.Routes
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import coil3.intercept.Interceptor
import coil3.request.ImageResult
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Chat from the conversation list with a provider saved against the LLM stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatWithProviderTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Base URL of the OpenAI-protocol stub server.
     */
    private val base = Stubs.start().openAi

    init {
        // Runs at construction, before the rule launches MainActivity.
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun tearDown() {
        // SettingsStore persists across tests, so the flags set here are reset.
        SettingsStore.setShowReasoning(false)
        SettingsStore.setExtraScene(false)
        RuntimeConfig.replaceAll(emptyList())
        stopKoin()
    }

    private val koin get() = GlobalContext.get()
    private val conversations get() = koin.get<ConversationRepository>()
    private val providers get() = koin.get<ProviderRepository>()

    private fun waitForText(text: String, present: Boolean = true) = compose.waitForText(text, present, substring = true)

    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)

    private fun input(model: String = "stand-in-chat") =
        ProviderInput("替身", "custom_openai", "OPENAI", base, model, true, "high", 0, 0)

    /** 岚汐's stored record; null until the start-up import has run. */
    private fun lanxi() = runBlocking { koin.get<OperatorRepository>().observeOperator("char_lanxi").first() }

    /** Saves a provider with [key] at the stand-in, then opens 岚汐's chat from the conversation list. */
    private fun openChat(key: String): Pair<String, String> {
        // The chat needs the operator's stored record, which exists only after the start-up
        // import.
        compose.await { lanxi() != null }
        val ids = runBlocking {
            val providerId = providers.add(input(), key)
            // Without a refresh, the runtime config would not yet see the new provider.
            providers.refreshRuntime()
            val conversation = conversations.getOrCreateForOperator("char_lanxi", "岚汐")
            conversations.upsertMessage(conversation.id, "m1", "assistant", "夜班病房见。")
            conversation.id to providerId
        }
        compose.tap("岚汐")
        waitForText("夜班病房见。")
        return ids
    }

    private fun stored(conversationId: String): List<MessageRecord> = runBlocking { conversations.loadMessages(conversationId) }

    /** The stored assistant bubbles after the last user message, once the reply has landed split into [bubbles]. */
    private fun awaitReply(conversationId: String, bubbles: Int = 1): List<MessageRecord> {
        var reply = emptyList<MessageRecord>()
        compose.await {
            // One read per poll: a second read could see the user's line land after the first saw
            // only the greeting, and take the greeting for the reply.
            val messages = stored(conversationId)
            // Assistant rows after the last non-assistant row; captured on every poll so the last
            // successful one is returned.
            reply = messages.takeLastWhile { it.role == "assistant" }
            compose.onAllNodesWithText("停止").fetchSemanticsNodes().isEmpty() &&
                messages.any { it.role == "user" } && reply.size >= bubbles && reply.all { it.status == "complete" }
        }
        return reply
    }

    @Test
    fun failureRetryRegenerateReasoningAndStop() {
        SettingsStore.setShowReasoning(true)
        // The key's marker makes the stub answer 503, which shows as 通讯中断.
        val (conversationId, providerId) = openChat("[stub:http=503]")
        type("在吗")
        compose.tap("发送")
        waitForText("通讯中断")
        // The key is mended in the provider; the error bubble's 重试 sends the same message again.
        runBlocking {
            providers.update(providerId, input(), "sk-ok")
            providers.refreshRuntime()
        }
        compose.tap("重试")
        val first = awaitReply(conversationId, 3)
        waitForText("通讯中断", present = false)
        // The streamed reply lands as one bubble per paragraph.
        assertEquals(3, first.size)
        assertTrue(first[0].text, first[0].text.startsWith("收到：「在吗"))
        // Retry resends the same user message instead of storing a second copy.
        assertEquals(1, stored(conversationId).count { it.role == "user" })

        compose.tap("重新生成")
        // Regenerate first removes every bubble of the previous reply.
        compose.await { stored(conversationId).none { it.id in first.map(MessageRecord::id) } }
        assertEquals(3, awaitReply(conversationId, 3).size)

        // A slow reply: its reasoning shows while it streams; 停止 keeps the partial text as interrupted.
        type("[stub:slow] 讲讲夜班")
        compose.tap("发送")
        // With reasoning shown, tapping the thinking label expands it.
        compose.tap("思考中…")
        waitForText("先读最后一条消息")
        // Stop only once a streaming row is stored, so there is partial text to keep.
        compose.await { stored(conversationId).last().status == "streaming" }
        compose.tap("停止")
        waitForText("停止", present = false)
        val last = stored(conversationId).last()
        assertEquals("assistant" to "interrupted", last.role to last.status)
        assertTrue(last.text, last.text.startsWith("收到："))
    }

    @Test
    fun sceneModePreSendAndProfileFromTopBar() {
        // The extra scene setting shows the dialogue/scene switch.
        SettingsStore.setExtraScene(true)
        val (conversationId, _) = openChat("sk-ok")

        compose.tap("对话 / 场景")
        compose.tap("场景")
        type("推门而入")
        compose.tap("预发送")
        // Scene lines are shown in full-width brackets, queued ones with a pending mark.
        waitForText("（推门而入）")
        waitForText("对干员说点什么…")
        type("早上好")
        compose.tap("预发送")
        waitForText("对干员说点什么…")
        // Long press on the queued line opens its actions.
        compose.onNodeWithText("（早上好）").performTouchInput { longClick() }
        compose.tap("删除")
        waitForText("删除这条预发送消息？")
        compose.onAllNodesWithText("删除").onFirst().performClick()
        waitForText("（早上好）", present = false)

        // Sending takes the queue first, then the typed line, in one request.
        type("说吧")
        compose.tap("发送")
        awaitReply(conversationId)
        val users = stored(conversationId).filter { it.role == "user" }
        // Both lines are stored in scene mode, the queued one first.
        assertEquals(listOf("推门而入" to "scene", "说吧" to "scene"), users.map { it.text to it.sceneMode })
        // Sending empties the pre-send queue.
        assertTrue(runBlocking { koin.get<PendingMessageRepository>().list(conversationId) }.isEmpty())

        compose.onNodeWithContentDescription("Archive").performClick()
        waitForText("OPERATOR PROFILE")
        waitForText("开始聊天", present = false)
    }

    @Test
    fun personaSwitchWhileAReplyStreamsAsksTwiceThenStopsIt() {
        val doctorName = PersonaStore.active.value.name
        val coordinator = koin.get<PersonaMaintenanceCoordinator>()
        // Creating a persona makes it the active one.
        coordinator.createPersona("late", "晚班")
        compose.await { PersonaStore.active.value.id == "late" && !coordinator.busy.value }
        val (conversationId, _) = openChat("sk-ok")
        type("[stub:slow] 讲讲夜班")
        compose.tap("发送")
        compose.await { stored(conversationId).last().status == "streaming" }

        // Leave the chat so the persona switcher can be reached.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        compose.tap("切换")
        compose.onNode(hasText(doctorName) and !hasSetTextAction()).performClick()
        // The first dialog warns about the running reply; the second confirms the switch.
        waitForText("有回复正在生成")
        compose.onNodeWithText("继续").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("确认切换").performSemanticsAction(SemanticsActions.OnClick)
        compose.await { PersonaStore.active.value.id == "doctor" }
        // The switch stopped the running reply.
        assertFalse(koin.get<ChatGenerationManager>().hasActiveGenerations())
        // The persona list outlives the test (PersonaStore is process-wide): take the new one away.
        compose.await { !coordinator.busy.value }
        // Let the UI settle before deleting, as the coordinator waits on its gate.
        compose.waitForIdle()
        coordinator.deletePersona("late")
        compose.await { PersonaStore.all.value.none { it.id == "late" } && !coordinator.busy.value }
    }

    @Test
    @OptIn(DelicateCoilApi::class)
    fun avatarsAndThePortraitInUseReachTheChat() {
        val operators = koin.get<OperatorRepository>()
        runBlocking {
            val conversation = conversations.getOrCreateForOperator("char_lanxi", "岚汐")
            // An early user line, so the chat has bubbles from both sides.
            conversations.upsertMessage(conversation.id, "u0", "user", "晚上好", createdAt = 1L)
        }
        val (conversationId, _) = openChat("sk-ok")
        // From here on the app's image loader notes every image it is asked to show.
        val shown = CopyOnWriteArrayList<String>()
        val loader = SingletonImageLoader.get(compose.activity)
        // The singleton loader is replaced here and restored once both avatars are seen.
        SingletonImageLoader.setUnsafe(
            loader.newBuilder().components {
                add(object : Interceptor {
                    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
                        // Decoded, so non-ASCII file names compare as plain text.
                        shown += Uri.decode(chain.request.data.toString())
                        return chain.proceed()
                    }
                })
            }.build(),
        )
        // Avatars and the portrait in use are picked while the chat is open.
        val png = File(compose.activity.cacheDir, "coat.png")
        // A small 8×12 PNG serves as the uploaded portrait.
        png.outputStream().use { Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        runBlocking {
            operators.selectAvatar("char_lanxi", "operators/char_lanxi/avatars/岚汐_精英2.png")
            operators.selectAvatar("Doctor", "operators/Doctor/avatars/博士_兜帽.png")
            assertTrue(operators.addUploadedPortrait("char_lanxi", Uri.fromFile(png), "夜班外套", "灰蓝色夜班外套，胸牌写着岚汐。"))
            operators.selectPortrait("char_lanxi", operators.portraitDao.listByCharacter("char_lanxi").single().id)
        }
        compose.await { shown.any { it.endsWith("岚汐_精英2.png") } && shown.any { it.endsWith("博士_兜帽.png") } }
        SingletonImageLoader.setUnsafe(loader)

        // The stand-in repeats the system messages it got: the persona carries the portrait's description.
        type("[stub:system] 你穿的什么")
        // The stub echoes the system messages, so the reply shows whether the portrait's
        // description reached the prompt.
        compose.tap("发送")
        awaitReply(conversationId)
        // The round must be fully over before the stored texts are read.
        compose.await { !koin.get<ChatGenerationManager>().hasActiveGenerations() }
        val reply = stored(conversationId).map { it.text }
        assertTrue(reply.joinToString(), reply.any { "灰蓝色夜班外套，胸牌写着岚汐。" in it })
    }

    @Test
    fun storyTimeOutlivesAFailedRoundAndTheResendAfterReopeningUsesItUp() {
        val operators = koin.get<OperatorRepository>()
        val time = "潮退之后 · 灯塔熄灭的第二夜"
        compose.await { lanxi() != null }
        runBlocking {
            // Story time is set before the chat opens, so the chip shows it from the start.
            operators.setTimeMode("char_lanxi", "custom")
            operators.setCustomTime("char_lanxi", time)
        }
        val (conversationId, providerId) = openChat("[stub:http=503]")
        waitForText(time)
        type("在吗")
        compose.tap("发送")
        waitForText("通讯中断")
        // A failed round keeps the one-time story time, on the chip and stored.
        waitForText(time)
        // The failed round left the stored story time untouched.
        assertEquals(time, lanxi()?.customTime)

        // The provider is mended and the chat reopened: its unanswered message offers 重发.
        runBlocking {
            providers.update(providerId, input(), "sk-ok")
            providers.refreshRuntime()
        }
        // Back to the list and into the chat again, which shows 重发 on the unanswered message.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.tap("岚汐")
        waitForText(time)
        compose.tap("重发")
        awaitReply(conversationId, 3)
        // The successful round used the time up: the chip is cleared, the stored time too, the outcome consumed.
        waitForText("剧情时间 · 未设定")
        compose.await { lanxi()?.customTime.isNullOrEmpty() }
        // A successful round removes the conversation's outcome entry.
        assertFalse(conversationId in koin.get<ChatGenerationManager>().outcomes.value)
    }
}
