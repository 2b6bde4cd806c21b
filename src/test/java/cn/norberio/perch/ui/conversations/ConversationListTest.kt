package cn.norberio.perch.ui.conversations

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import cn.norberio.perch.MainActivity
import cn.norberio.perch.await
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.orchestration.ChatGenerationManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Conversation list: a row opens its chat; a reply landing after leaving it shows unread; swiping reveals pin and hide. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each test's application starts Koin anew, so the context is stopped after every test.
     */
    @After
    fun tearDown() = stopKoin()

    private fun unread() = runBlocking {
        // single() throws unless exactly one conversation exists, which this test keeps true.
        GlobalContext.get().get<ConversationRepository>().observeConversations().first().single().unreadCount
    }

    @Test
    fun conversationOpensCountsUnreadPinsAndHides() {
        val repo = GlobalContext.get().get<ConversationRepository>()
        runBlocking {
            // The list shows conversations that hold at least one message.
            val conversation = repo.getOrCreateForOperator("char_lanxi", "岚汐")
            repo.upsertMessage(conversation.id, "m1", "assistant", "夜班病房见。")
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("岚汐").fetchSemanticsNodes().isNotEmpty() }

        // Opening leaves the tabs for the chat; back returns to the list.
        compose.onNodeWithText("岚汐").performClick()
        // The CHATS tab label disappearing is the sign that the chat screen has replaced the tabs.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("CHATS").fetchSemanticsNodes().isEmpty() }
        // Back is sent through the activity's dispatcher on its own thread, as a system back would
        // be.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("CHATS").fetchSemanticsNodes().isNotEmpty() }

        // A reply that lands while the chat is closed counts as unread; opening the chat clears it.
        compose.onNodeWithText("岚汐").performClick()
        compose.await { compose.onAllNodesWithText("夜班病房见。").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("今天值班吗？")
        compose.onNodeWithText("发送").performClick()
        // Waits until the reply is actually streaming, so leaving happens before it lands.
        compose.await { GlobalContext.get().get<ChatGenerationManager>().hasActiveGenerations() }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Runs the exit transition at once, so the chat leaves while the mock reply still streams.
        compose.mainClock.advanceTimeBy(2_000)
        compose.await { unread() > 0 }
        // The unread badge shows the count as plain text, whatever value it reached.
        compose.onNodeWithText(unread().toString()).assertExists()
        compose.onNodeWithText("岚汐").performClick()
        // Reopening the chat must bring the count back to zero.
        compose.await { unread() == 0 }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.await { compose.onAllNodesWithText("CHATS").fetchSemanticsNodes().isNotEmpty() }

        // Several nodes can carry the name; the first is taken as the row to swipe.
        compose.onAllNodesWithText("岚汐").onFirst().performTouchInput { swipeLeft() }
        compose.onNodeWithText("置顶").performClick()
        // Pinning is checked in the repository, not only on screen.
        compose.waitUntil(20_000) { runBlocking { repo.observeConversations().first().single().pinned } }

        compose.onAllNodesWithText("岚汐").onFirst().performTouchInput { swipeLeft() }
        compose.onNodeWithText("隐藏").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("岚汐").fetchSemanticsNodes().isEmpty() }
        // A hidden conversation is no longer emitted by observeConversations.
        assertTrue(runBlocking { repo.observeConversations().first() }.isEmpty())
    }
}
