/*
 * Runs the full life of a custom operator through the UI. It opens the editor from the ＋ menu and
 * fills the form by field index. It saves, finds the operator in the operators tab, edits a fact
 * on its profile, and deletes it. The repository is checked after each change. The steps depend on
 * order: each one waits for text that the one before makes appear, and the deletion is only
 * checked after the tab bar has been rebuilt.
 */
package cn.norberio.perch.ui.customoperator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.norberio.perch.MainActivity
import cn.norberio.perch.await
import cn.norberio.perch.waitForText
import cn.norberio.perch.tap
import cn.norberio.perch.data.CustomOperatorRepository
import cn.norberio.perch.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Conversation list → 自定义干员 → save → its profile; edit it there, then delete it. */
@RunWith(RobolectricTestRunner::class)
class CustomOperatorTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * The custom getter looks up the repository on every access, so it always reads the current
     * Koin context instead of one captured when the test was built.
     */
    private val definitions get() = GlobalContext.get().get<CustomOperatorRepository>()

    @Test
    fun createOpensProfileListsItThenEditAndDelete() {
        compose.tap("＋")
        compose.tap("自定义干员")
        compose.waitForText("新建自定义干员")
        // Editor fields in order: id, 中文名, 种族, 职业, 分支, 阵营, 背景故事, … 设定事实 (index 14).
        val values = mapOf(0 to "Yexun", 1 to "夜巡", 2 to "菲林", 3 to "近卫", 5 to "罗德岛", 6 to "守夜人。", 14 to "怕黑")
        values.forEach { (index, value) ->
            compose.onAllNodes(hasSetTextAction())[index].performScrollTo().performTextInput(value)
        }
        // Saving waits until the identifier check reports "Yexun" as available.
        compose.waitForText("该标识符可用")
        compose.tap("保存")

        // NavigateToSavedOperator: the profile replaces the editor.
        compose.waitForText("档案 · 夜巡")
        compose.onNodeWithText("返回").performClick()
        // present = false waits for the editor title to be gone instead of appearing.
        compose.waitForText("新建自定义干员", present = false)
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        compose.waitForText("白砚")
        // performScrollToNode scrolls the lazy list until an item with 夜巡 is composed; without it,
        // the row could be off-screen and missing from the semantics tree.
        compose.onNodeWithTag("operator_list").performScrollToNode(hasText("夜巡"))
        compose.tap("夜巡")

        // Edit: the profile's form saves a custom operator's pack into its shared definition too.
        compose.tap("干员设定")
        compose.tap("关键事实")
        // The field is found by its current content, 怕黑, so its index doesn't matter here.
        compose.onNode(hasSetTextAction() and hasText("怕黑")).performScrollTo().performTextReplacement("怕雷")
        compose.tap("保存")
        compose.waitForText("已保存「夜巡」的档案。")
        // The !! makes the test fail if the definition is missing, before the pack is checked for
        // the new fact.
        assertTrue(runBlocking { definitions.definition("Yexun") }!!.packJson.contains("怕雷"))

        compose.tap("删除该自定义干员")
        // performSemanticsAction calls the node's OnClick action directly instead of sending a
        // touch.
        compose.onNodeWithText("继续").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("确认删除").performSemanticsAction(SemanticsActions.OnClick)
        // The persona's UI is rebuilt after the deletion; the operator is gone from the list.
        compose.await { compose.onAllNodesWithTag("tab_${Routes.OPERATORS}").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        compose.waitForText("白砚")
        compose.waitForText("夜巡", present = false)
        // After the deletion, definition returns null for the same id.
        assertNull(runBlocking { definitions.definition("Yexun") })
    }
}
