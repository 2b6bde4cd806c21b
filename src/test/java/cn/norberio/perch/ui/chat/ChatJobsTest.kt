/*
 * Runs two chat flows in MainActivity's UI. The first switches an operator's profile to story time
 * and starts a chat, then sets the time through the chip dialog. It checks that the text reaches
 * OperatorRepository with timeMode "custom". The second seeds 40 messages and searches the
 * operator's history for a word in one of them. It checks that the hit opens the chat at that
 * message instead of at the newest one.
 */
package cn.norberio.perch.ui.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.norberio.perch.MainActivity
import cn.norberio.perch.await
import cn.norberio.perch.waitForText
import cn.norberio.perch.tap
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.ui.navigation.Routes
import kotlinx.coroutines.flow.first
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

/** Profile → chat with a story time, and a search hit that opens a long chat at its message. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * A getter, so each use reads the Koin context that the launched activity started instead of
     * resolving it when the class is built.
     */
    private val koin get() = GlobalContext.get()

    @Test
    fun startChatFromProfileInStoryTimeAndSetTheTime() {
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        compose.tap("白砚")
        compose.waitForText("档案 · 白砚")
        compose.tap("自设时间")
        compose.waitForText("已切换为自设时间（剧情时间），请在聊天页顶部填写。")
        compose.tap("开始聊天")

        // The chat opens with the story-time chip, filled with the current time until one is set.
        compose.waitForText("对干员说点什么…")
        // Matches any node whose text holds a date-time in yyyy-MM-dd HH:mm form, since the chip
        // shows the current time until a story time is set.
        val clock = SemanticsMatcher("a yyyy-MM-dd HH:mm time") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")) }
        }
        compose.await { compose.onAllNodes(clock).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clock).performClick()
        compose.waitForText("自设时间（剧情时间）")
        // The text field inside the dialog, not the chat input behind it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("雨夜 · 第三天")
        // Invokes the node's click action directly instead of injecting a touch.
        compose.onNodeWithText("保存").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("雨夜 · 第三天")
        val operators = koin.get<OperatorRepository>()
        // Polls the stored operator until the typed time arrives, because the save completes after
        // the click.
        compose.await { runBlocking { operators.observeOperator("char_baiyan").first()?.customTime } == "雨夜 · 第三天" }
        assertEquals("custom", runBlocking { operators.observeOperator("char_baiyan").first()?.timeMode })
    }

    @Test
    fun searchHitOpensLongChatAtTheMessage() {
        val conversations = koin.get<ConversationRepository>()
        runBlocking {
            val id = conversations.getOrCreateForOperator("char_lanxi", "岚汐").id
            // Timestamps start 100 s in the past, 1 s apart, so message 39 is the newest and every
            // message is older than now.
            val start = System.currentTimeMillis() - 100_000
            repeat(40) { i ->
                val text = if (i == 5) "备用钥匙在药房抽屉里" else "夜班记录第${i}条"
                conversations.upsertMessage(id, "m$i", if (i % 2 == 0) "user" else "assistant", text, createdAt = start + i * 1_000L)
            }
        }
        // Operators tab → 岚汐 (filtered) → profile → chat search, whose message hit opens the chat.
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        compose.waitForText("搜索干员 / 职业 / 阵营")
        compose.onNode(hasSetTextAction()).performTextInput("岚汐")
        // Excludes the search field, which also contains "岚汐" once it is typed.
        val row = hasText("岚汐") and !hasSetTextAction()
        compose.await { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
        compose.tap("搜索聊天记录")
        compose.waitForText("搜索 · 岚汐")
        // The first text field on the search screen is the query box.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("钥匙")
        compose.tap("搜索")
        compose.tap("备用钥匙在药房抽屉里")

        // The chat opens scrolled to the hit, not to its newest message at the bottom.
        compose.waitForText("搜索 · 岚汐", present = false)
        compose.waitForText("对干员说点什么…")
        compose.onNodeWithText("备用钥匙在药房抽屉里").assertIsDisplayed()
        // The newest message is not in the semantics tree, which shows the chat did not open
        // scrolled to the bottom.
        assertTrue(compose.onAllNodesWithText("夜班记录第39条").fetchSemanticsNodes().isEmpty())
    }
}
