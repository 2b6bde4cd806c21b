package cn.norberio.perch.ui.memory

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import cn.norberio.perch.MainActivity
import cn.norberio.perch.await
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.ProviderInput
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.security.RuntimeConfig
import cn.norberio.perch.stubs.AndroidKeyStoreStandIn
import cn.norberio.perch.stubs.Stubs
import cn.norberio.perch.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * Profile → 记忆设置 → 立即总结: MemoryCoordinator summarizes through the LLM stand-in into MemoryRepository;
 * the trust change then shows in the trust history, and 删除干员记忆 wipes it all.
 */
@RunWith(RobolectricTestRunner::class)
class MemorySummarizeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Before the activity starts: the stand-in's certificate must be trusted before the app builds its HTTP client.
    private val base = Stubs.start().openAi

    init {
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun tearDown() {
        // Drops the runtime providers set up by refreshRuntime so later tests start without them.
        RuntimeConfig.replaceAll(emptyList())
        stopKoin()
    }

    private fun await(done: () -> Boolean) = compose.await(30_000, done)

    private fun tap(text: String) {
        await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling throws outside a scrollable container; the node is then clicked as it is.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    @Test
    fun summarizeNowThenTrustHistoryThenDeleteMemory() {
        val koin = GlobalContext.get()
        runBlocking {
            koin.get<ProviderRepository>().run {
                add(ProviderInput("替身", "custom_openai", "OPENAI", base, "stand-in-chat", false, "", 0, 0), "sk-memory")
                refreshRuntime()
            }
            val conversations = koin.get<ConversationRepository>()
            val conv = conversations.getOrCreateForOperator("char_baiyan", "白砚")
            // Distinct createdAt values fix the order of the two messages in the summary input.
            conversations.upsertMessage(conv.id, "m1", "user", "谢谢你帮我整理旧卷。", createdAt = 1_000L)
            conversations.upsertMessage(conv.id, "m2", "assistant", "博士阁下客气了，墨还没干呢。", createdAt = 2_000L)
        }

        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        tap("白砚")
        tap("记忆设置")
        tap("立即总结")
        await {
            // Matched on part of the text, since the message may go on after the short-term count.
            compose.onAllNodesWithText("已生成：短期 +1", substring = true).fetchSemanticsNodes().isNotEmpty()
        }

        val memories = koin.get<MemoryRepository>()
        // The limit of 10 is far above the single memory expected.
        val short = runBlocking { memories.listByType("char_baiyan", "short_term", 10) }
        assertEquals(1, short.size)
        // On failure the assertion message shows the generated content.
        assertTrue(short.single().content, short.single().content.startsWith("记得："))
        // The status pass went through the same stand-in and read the thanks ("谢谢" counts twice).
        assertEquals("愉快", runBlocking { memories.promptContext("char_baiyan") }.mood)

        // Profile → 干员对你的信赖: the trust change is listed as an event.
        tap("返回")
        tap("干员对你的信赖 ›")
        await { compose.onAllNodesWithText("博士向我道谢了 2 次").fetchSemanticsNodes().isNotEmpty() }
        // The +2 matches the two thanks counted in the event text.
        compose.onNodeWithText("+2").assertExists()

        // Profile → 删除干员记忆 (two confirms): memories and trust history are gone, the chat is archived.
        tap("返回")
        tap("删除干员记忆")
        compose.onNodeWithText("继续").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("确认删除").performSemanticsAction(SemanticsActions.OnClick)
        await { compose.onAllNodesWithText("已删除该干员的记忆", substring = true).fetchSemanticsNodes().isNotEmpty() }
        runBlocking {
            assertEquals(listOf(0, 0), listOf(memories.all("char_baiyan").size, memories.trustEvents("char_baiyan").size))
            // The chat before the archive no longer feeds later summaries.
            assertEquals(0, memories.messagesAfter("char_baiyan", 0L).size)
        }
    }
}
