package cn.norberio.perch.network

import cn.norberio.perch.stubs.Stubs
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 聊天客户端与模型列表对本机 LLM 替身的流式、用量与错误映射。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatClientsStandInTest {
    private val urls = Stubs.start()

    private fun request(protocol: ChatProtocol, vendor: String, text: String) = ChatRequest(
        baseUrl = if (protocol == ChatProtocol.OPENAI) urls.openAi else urls.anthropic,
        apiKey = "test-key",
        model = "stand-in-chat",
        messages = listOf(ChatMessage("system", "你是干员"), ChatMessage("user", "早上好"), ChatMessage("user", text)),
        protocol = protocol,
        thinking = ThinkingConfig(vendorId = vendor, enabled = true, level = if (vendor == "anthropic") "adaptive" else "high"),
    )

    /**
     * Collects the whole flow with toList, so a thrown ChatException would fail the test here
     * instead of returning partial events.
     */
    private fun assertStreamed(client: ChatClient, request: ChatRequest) = runBlocking {
        val events = client.stream(request).toList()
        val deltas = events.filterIsInstance<ChatStreamEvent.Delta>()
        val text = deltas.joinToString("") { it.text }
        assertTrue(text, text.contains("博士，今天的任务呢？"))
        // Exactly two blank-line separators: the reply must arrive as three paragraphs once all
        // deltas are joined.
        assertEquals(3, text.split("\n\n").size)
        assertTrue(deltas.joinToString("") { it.reasoning }.isNotEmpty())
        // Delta indices must run 0, 1, 2, … in arrival order with no gap or repeat.
        assertEquals(deltas.indices.toList(), deltas.map { it.index })
        val usage = events.filterIsInstance<ChatStreamEvent.Usage>().single()
        // A single Usage event is required, and its total must equal prompt plus completion, e.g.
        // 12 + 30 = 42.
        assertEquals(usage.promptTokens + usage.completionTokens, usage.totalTokens)
        assertEquals(ChatStreamEvent.Completed, events.last())
    }

    @Test
    fun openAiCompatibleReplyStreamsWithReasoningAndUsage() =
        assertStreamed(OpenAiCompatibleChatClient(), request(ChatProtocol.OPENAI, "deepseek", "博士，今天的任务呢？"))

    @Test
    fun anthropicReplyStreamsWithThinkingAndUsage() =
        assertStreamed(AnthropicChatClient(), request(ChatProtocol.ANTHROPIC, "anthropic", "博士，今天的任务呢？"))

    @Test
    fun httpErrorsAndErrorEnvelopesMapToChatErrors() {
        // Returns the ChatError carried by the ChatException that the stream throws; finishing
        // without one fails the test.
        fun errorOf(client: ChatClient, request: ChatRequest): ChatError = runBlocking {
            try {
                client.stream(request).toList()
                fail("expected a ChatException")
                // fail() returns Unit, so this Nothing-typed call is what lets the try branch type
                // as ChatError.
                error("unreachable")
            } catch (e: ChatException) {
                e.error
            }
        }
        val openAi = OpenAiCompatibleChatClient()
        val anthropic = AnthropicChatClient()
        assertEquals(ChatError.InvalidKey, errorOf(openAi, request(ChatProtocol.OPENAI, "deepseek", "[stub:http=401]")))
        assertEquals(ChatError.RateLimited, errorOf(anthropic, request(ChatProtocol.ANTHROPIC, "anthropic", "[stub:http=429]")))
        val envelope = errorOf(openAi, request(ChatProtocol.OPENAI, "deepseek", "[stub:envelope]"))
        // An error envelope arriving with HTTP status 200 is still expected to map to Server,
        // keeping code 200 and detail text from the envelope.
        assertEquals(200, (envelope as ChatError.Server).code)
        assertTrue(envelope.detail.contains("3 条消息"))
        assertEquals(529, (errorOf(anthropic, request(ChatProtocol.ANTHROPIC, "anthropic", "[stub:envelope]")) as ChatError.Server).code)
        assertEquals(ChatError.InsecureBaseUrl, errorOf(openAi, request(ChatProtocol.OPENAI, "deepseek", "hi").copy(baseUrl = urls.openAi.replace("https:", "http:"))))
    }

    @Test
    fun modelsAreListedFromTheStandIn() = runBlocking {
        val catalog = ModelCatalogClient()
        val openAi = catalog.fetch(ProviderCatalog.byId(ProviderCatalog.CUSTOM_OPENAI), urls.openAi, "test-key")
        assertEquals(ModelCatalogClient.Result(listOf("stand-in-chat", "stand-in-reasoner"), usedStatic = false), openAi)
        val anthropic = catalog.fetch(ProviderCatalog.byId("anthropic"), urls.anthropic, "test-key")
        assertEquals(listOf("claude-stand-in-haiku", "claude-stand-in-sonnet"), anthropic.models)
        // A bad key on the catalog path must surface as a ChatException with InvalidKey, matching
        // the chat clients.
        val failed = runCatching { catalog.fetch(ProviderCatalog.byId("openai"), urls.openAi, "[stub:http=401]") }
        assertEquals(ChatError.InvalidKey, (failed.exceptionOrNull() as ChatException).error)
    }
}
