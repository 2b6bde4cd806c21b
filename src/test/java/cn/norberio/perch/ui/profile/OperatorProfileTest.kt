/*
 * Walks 白砚's profile through MainActivity. It edits the operator pack in the form and as raw JSON,
 * resets it, switches the time mode, moves the reply-count slider, adds and deletes a custom lore
 * entry, and clears chat history. The helpers hide waiting and scrolling: tap waits, tries to
 * scroll and clicks; field finds an editable node by its content; confirmTwice passes the two-step
 * confirmation. Each action is checked by the message text it produces, not by reading storage.
 */
package cn.norberio.perch.ui.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import cn.norberio.perch.MainActivity
import cn.norberio.perch.ui.navigation.Routes
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Operators tab → 白砚 → profile, through MainActivity and the real Koin graph. */
@RunWith(RobolectricTestRunner::class)
class OperatorProfileTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * substring is passed through to onAllNodesWithText; by default it matches the whole text
     * exactly.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        waitForText(text)
        // onNodeWithText fails when several nodes match, so any label tapped this way must be
        // unique on screen.
        val node = compose.onNodeWithText(text)
        // Pinned buttons and dialog actions have no scrollable parent.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun openProfile() {
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        waitForText("白砚")
        compose.onNodeWithText("白砚").performClick()
        waitForText("档案 · 白砚")
    }

    /**
     * Matches an editable node whose text contains value, so a long entry can be found by one word
     * inside it.
     */
    private fun field(value: String) = compose.onNode(hasSetTextAction() and hasText(value, substring = true))

    /**
     * Clicks through the semantics action instead of a touch, so the buttons need not be inside
     * the visible area.
     */
    private fun confirmTwice(label: String) {
        compose.onNodeWithText("继续").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun packEditsInFormAndRawJsonSaveAndReset() {
        openProfile()
        tap("干员设定")
        tap("关键事实")
        // performTextReplacement replaces the field's whole text, so the fact containing 怕猫
        // becomes just 怕狗.
        field("怕猫").performScrollTo().performTextReplacement("怕狗")
        tap("保存")
        waitForText("已保存「白砚」的档案。")

        tap("JSON 原文")
        tap("编辑原文")
        // Finds the raw editor by the quoted JSON string that the form save just wrote.
        val raw = field("\"怕狗\"")
        // Reads the current text from EditableText and swaps only 怕狗 for 怕雨. The rest of the JSON
        // stays intact, so validation can pass.
        raw.performTextReplacement(raw.fetchSemanticsNode().config[SemanticsProperties.EditableText].text.replace("怕狗", "怕雨"))
        tap("完成编辑并校验")
        tap("保存")
        waitForText("已保存「白砚」的档案。")
        tap("关键事实")
        // The form reflects the raw-JSON save: the fact now reads 怕雨.
        field("怕雨").assertExists()

        tap("重置")
        confirmTwice("确认重置")
        waitForText("已恢复「白砚」的初始档案。")
        // After the reset, the pack's initial value 怕猫 is back.
        field("怕猫").assertExists()
    }

    @Test
    fun timeModeReplySettingsLoreAndClearChat() {
        openProfile()
        tap("自设时间")
        waitForText("已切换为自设时间（剧情时间），请在聊天页顶部填写。")

        // The reply-count slider has no semantics: tap its left end, just above its hint line.
        tap("回复设置")
        // boundsInRoot is in pixels, which is why the offset below multiplies dp by density.
        val hint = compose.onNodeWithText("单次回复的总消息条数（包含环境陈述）").performScrollTo().fetchSemanticsNode().boundsInRoot
        // The activity's root comes first; a notice dialog from an earlier stand-in would be a second root.
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(hint.left + 1f, hint.top - 14f * density)) }
        // The slider's left end gives the minimum count, shown as 1 条.
        waitForText("1 条")

        tap("自定义设定")
        tap("＋ 添加设定")
        // Limits matches to nodes inside a dialog, so the profile's own fields behind it are not
        // hit.
        val inDialog = hasAnyAncestor(isDialog())
        // Field 0 gets the title 夜巡 and field 2 its text. Field 1 is left as it is.
        compose.onAllNodes(hasSetTextAction() and inDialog)[0].performTextReplacement("夜巡")
        compose.onAllNodes(hasSetTextAction() and inDialog)[2].performTextReplacement("白砚夜里会巡视书库。")
        // The dialog's actions sit below the small test screen's fold: click through semantics.
        compose.onNode(hasText("保存") and inDialog).performSemanticsAction(SemanticsActions.OnClick)
        waitForText("已保存自定义设定「夜巡」。")
        tap("夜巡")
        compose.onNodeWithText("删除").performSemanticsAction(SemanticsActions.OnClick)
        confirmTwice("确认删除")
        waitForText("已删除自定义设定。")

        tap("清理聊天记录")
        confirmTwice("确认清理")
        waitForText("已清理该干员的全部聊天记录，记忆未受影响。")
    }
}
