package cn.norberio.perch.ui.memory

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.norberio.perch.MainActivity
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

/** Profile → 记忆设置 → 立即总结: MemoryCoordinator summarizes through the LLM stand-in into MemoryRepository. */
@RunWith(RobolectricTestRunner::class)
class MemorySummarizeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        RuntimeConfig.replaceAll(emptyList())
        stopKoin()
    }

    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    @Test
    fun summarizeNowStoresMemoriesFromTheStandIn() {
        AndroidKeyStoreStandIn.install()
        val koin = GlobalContext.get()
        runBlocking {
            koin.get<ProviderRepository>().run {
                add(ProviderInput("替身", "custom_openai", "OPENAI", Stubs.start().openAi, "stand-in-chat", false, "", 0, 0), "sk-memory")
                refreshRuntime()
            }
            val conversations = koin.get<ConversationRepository>()
            val conv = conversations.getOrCreateForOperator("char_baiyan", "白砚")
            conversations.upsertMessage(conv.id, "m1", "user", "谢谢你帮我整理旧卷。", createdAt = 1_000L)
            conversations.upsertMessage(conv.id, "m2", "assistant", "博士阁下客气了，墨还没干呢。", createdAt = 2_000L)
        }

        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        tap("白砚")
        tap("记忆设置")
        tap("立即总结")
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("已生成：短期 +1", substring = true).fetchSemanticsNodes().isNotEmpty()
        }

        val memories = koin.get<MemoryRepository>()
        val short = runBlocking { memories.listByType("char_baiyan", "short_term", 10) }
        assertEquals(1, short.size)
        assertTrue(short.single().content, short.single().content.startsWith("记得："))
        // The status pass went through the same stand-in and read the thanks.
        assertEquals("愉快", runBlocking { memories.promptContext("char_baiyan") }.mood)
    }
}
