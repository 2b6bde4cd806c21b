package cn.norberio.perch.ui.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import cn.norberio.perch.MainActivity
import cn.norberio.perch.waitForText
import cn.norberio.perch.tap
import cn.norberio.perch.data.ConversationRepository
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

/** Chat screen from the conversation list, with no provider configured (mock replies). */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * Substring matching by default, since bubble texts are longer than the probes.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitForText(text, present, substring = true)

    @Test
    fun sendShowsMockReplyInBubblesDeleteOneAndRestoreIt() {
        val repo = GlobalContext.get().get<ConversationRepository>()
        val conversationId = runBlocking {
            val conversation = repo.getOrCreateForOperator("char_lanxi", "岚汐")
            repo.upsertMessage(conversation.id, "m1", "assistant", "夜班病房见。")
            conversation.id
        }
        waitForText("岚汐")
        // The name can appear in more than one node; the first one opens the chat.
        compose.onAllNodesWithText("岚汐").onFirst().performClick()
        waitForText("夜班病房见。")

        compose.onNode(hasSetTextAction()).performTextInput("今天值班吗？")
        // No provider is configured, so the mock source answers.
        compose.onNodeWithText("发送").performClick()
        waitForText("（本地模拟回复）")
        waitForText("「今天值班吗？」")
        // The mock reply is split into bubbles; the last one is the hint about configuring a provider.
        waitForText("逐字流式输出")
        // The streaming cursor goes once the stored bubbles replace the live one.
        waitForText("▌", present = false)

        // Long press opens the action overlay; delete asks first, then the bubble is gone.
        compose.onNodeWithText("逐字流式输出", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        waitForText("删除这个气泡？")
        // With the confirmation up, more than one node reads 删除, so onFirst avoids the single-node
        // assertion.
        compose.onAllNodesWithText("删除").onFirst().performClick()
        waitForText("逐字流式输出", present = false)
        val stored = runBlocking { repo.loadMessages(conversationId) }
        // The deleted bubble is gone from storage while the greeting and the user line keep their
        // order.
        assertEquals(listOf("夜班病房见。", "今天值班吗？"), stored.take(2).map { it.text })
        assertTrue(stored.none { "逐字流式输出" in it.text })

        // The profile's 恢复已删除记录 lists it; select all / clear, then select it and restore.
        compose.onNodeWithContentDescription("Archive").performClick()
        compose.tap("恢复已删除记录")
        waitForText("逐字流式输出")
        compose.tap("全选")
        waitForText("恢复所选（1）")
        // 清除 drops the selection that 全选 made.
        compose.tap("清除")
        waitForText("恢复所选（0）")
        compose.onNodeWithText("逐字流式输出", substring = true).performClick()
        compose.tap("恢复所选（1）")
        waitForText("已恢复 1 条记录。")
        // After restoring, the deleted list is empty.
        waitForText("没有已删除的消息。")
        // Two backs: the restore list, then the profile, ending on the chat.
        compose.tap("返回")
        waitForText("没有已删除的消息。", present = false)
        compose.tap("返回")
        waitForText("OPERATOR PROFILE", present = false)
        waitForText("逐字流式输出")
        assertTrue(runBlocking { repo.loadMessages(conversationId) }.any { "逐字流式输出" in it.text })
    }
}
