package cn.norberio.perch.ui.chat

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.WorldviewImporter
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.di.appModule
import cn.norberio.perch.di.buildSharedDatabase
import cn.norberio.perch.security.RuntimeConfig
import cn.norberio.perch.stubs.Stubs
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** ChatViewModel over the real app graph: mock replies without a provider, stand-in replies with one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatViewModelTest {
    @After
    fun tearDown() {
        RuntimeConfig.replaceAll(emptyList())
        stopKoin()
    }

    private fun startGraph(): Koin {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SettingsStore.init(app)
        PersonaStore.init(app)
        val hub = DatabaseHub(app).also { it.openNow(PersonaStore.active.value) }
        val shared = buildSharedDatabase(app, "perch_shared.db")
        return startKoin {
            androidContext(app)
            modules(appModule(hub, shared))
        }.koin
    }

    /** Runs the main looper (view model scope) until [done] holds or 15 s pass. */
    private fun pumpUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertTrue("condition not reached in time", done())
    }

    /** Runs [block] off the main thread while the main looper keeps turning. */
    private fun <T> await(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        pumpUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** A conversation with the first bundled operator, and its view model once loaded. */
    private fun openNewConversation(koin: Koin): Pair<String, ChatViewModel> {
        val conversationId = await {
            koin.get<WorldviewImporter>().importIfNeeded()
            val op = koin.get<OperatorRepository>().observeOperators().first { it.isNotEmpty() }.first()
            koin.get<ConversationRepository>().getOrCreateForOperator(op.id, op.nameCn).id
        }
        val vm = ChatViewModel(
            conversationId, null,
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
        )
        pumpUntil { !vm.state.value.isLoading && vm.state.value.operatorName.isNotBlank() }
        return conversationId to vm
    }

    private fun standInProvider(baseUrl: String, apiKey: String) = RuntimeConfig.Provider(
        id = "stand-in", baseUrl = baseUrl, model = "stand-in-chat", apiKey = apiKey, displayName = "替身",
        vendorId = "custom_openai", protocol = "OPENAI", thinkingEnabled = false, thinkingLevel = "",
        thinkingBudget = 0, maxOutputTokens = 0,
    )

    @Test
    fun newConversationSendsMessageAndShowsStreamedMockReply() {
        val koin = startGraph()
        val (conversationId, vm) = openNewConversation(koin)
        assertTrue(vm.state.value.messages.isEmpty())
        assertTrue(vm.state.value.isMockMode)

        vm.onInputChange("今天的任务是什么？")
        vm.onSend()
        assertEquals("", vm.state.value.input)
        // The reply streams into a placeholder bubble before it is stored.
        pumpUntil { vm.state.value.isStreaming && vm.state.value.messages.any { it.isStreaming && it.text.isNotEmpty() } }
        // When the reply ends the placeholder is replaced by the stored bubbles.
        pumpUntil { vm.state.value.messages.let { m -> m.none { it.isStreaming } && m.any { it.role == UiRole.ASSISTANT } } }

        val messages = vm.state.value.messages
        assertEquals(UiRole.USER, messages.first().role)
        assertEquals("今天的任务是什么？", messages.first().text)
        val reply = messages.drop(1).filter { it.role == UiRole.ASSISTANT }.joinToString("") { it.text }
        assertTrue(reply, reply.startsWith("（本地模拟回复）${vm.state.value.operatorName}"))
        assertTrue(reply, reply.contains("「今天的任务是什么？」"))
        assertTrue(!vm.state.value.isStreaming && !vm.state.value.retryAvailable)
        // What the screen shows is what was stored.
        val stored = await { koin.get<ConversationRepository>().loadMessages(conversationId) }
        assertEquals(messages.map { it.id to it.text }, stored.map { it.id to it.text })
    }

    @Test
    fun failedReplyShowsErrorBubbleAndRetryGetsTheStandInReply() {
        val urls = Stubs.start()
        val koin = startGraph()
        // The stand-in answers HTTP 503 to a key carrying the marker.
        RuntimeConfig.replaceAll(listOf(standInProvider(urls.openAi, "[stub:http=503]")))
        val (_, vm) = openNewConversation(koin)
        assertTrue(!vm.state.value.isMockMode)

        vm.onInputChange("博士，今天的任务呢？")
        vm.onSend()
        pumpUntil { vm.state.value.messages.let { m -> m.none { it.isStreaming } && m.any { it.role == UiRole.ERROR } } }
        val failed = vm.state.value
        assertEquals(listOf(UiRole.USER, UiRole.ERROR), failed.messages.map { it.role })
        assertTrue(failed.messages.last().text.isNotBlank())
        assertTrue(failed.retryAvailable)

        // With a working key, retry sends the same user message again; the error bubble gives way to the reply.
        RuntimeConfig.replaceAll(listOf(standInProvider(urls.openAi, "test-key")))
        vm.onRetry()
        pumpUntil {
            vm.state.value.messages.let { m -> m.none { it.isStreaming } && m.any { it.role == UiRole.ASSISTANT } }
        }
        val messages = vm.state.value.messages
        assertTrue(messages.none { it.role == UiRole.ERROR })
        assertEquals(1, messages.count { it.role == UiRole.USER })
        val reply = messages.filter { it.role == UiRole.ASSISTANT }.joinToString("\n") { it.text }
        assertTrue(reply, reply.contains("stand-in-chat 的本机替身"))
        assertTrue(!vm.state.value.retryAvailable)
    }
}
