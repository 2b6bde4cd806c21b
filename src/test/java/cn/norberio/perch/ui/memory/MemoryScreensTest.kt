/*
 * Seeds two short-term memories for char_baiyan, then opens 记忆设置 on that operator's profile. It
 * drags two sliders to their minimums by tapping, saves, and reads the stored config back. It then
 * edits one memory, deletes the other, and clears everything, checking MemoryRepository after each
 * step. Text and dialog matching go through the helpers waitForText and inDialog. slideToMin
 * stands in for a slider action, since the slider has none.
 */
package cn.norberio.perch.ui.memory

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import cn.norberio.perch.MainActivity
import cn.norberio.perch.await
import cn.norberio.perch.waitForText
import cn.norberio.perch.tap
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.local.MemoryType
import cn.norberio.perch.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Profile → 记忆设置: limits persist, the per-type list edits and deletes, 清空全部记忆 empties it all. */
@RunWith(RobolectricTestRunner::class)
class MemoryScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * Substring matching lets labels such as "2 条 ›" match inside longer row texts.
     */
    private fun waitForText(text: String) = compose.waitForText(text, substring = true)

    /**
     * Buttons such as 保存 and 确认删除 also appear on the screen behind the dialog, so the match only
     * accepts nodes inside a dialog.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** The slider has no semantics: tap the left end of the one under [label] (its row's value sits above it). */
    private fun slideToMin(label: String, below: String) {
        // Scrolling to the next label brings the whole slider under label on screen before its
        // position is measured.
        compose.onNodeWithText(below).performScrollTo()
        val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        // The tap lands 1 px inside the row's left edge, 14 dp below the label's bottom. At a
        // density of 2, for example, that is 28 px below it.
        compose.onRoot().performTouchInput { click(Offset(row.left + 1f, row.bottom + 14f * density)) }
    }

    @Test
    fun limitsPersistListEditsAndDeletesAndClearAllEmpties() {
        val memories = GlobalContext.get().get<MemoryRepository>()
        runBlocking {
            // The timestamps set the order: 2_000 is newer than 1_000, so 博士怕冷 is listed first.
            memories.insert("char_baiyan", MemoryType.SHORT, "博士爱喝咖啡", 3, timestamp = 1_000L)
            memories.insert("char_baiyan", MemoryType.SHORT, "博士怕冷", 3, timestamp = 2_000L)
        }
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        compose.tap("白砚")
        compose.tap("记忆设置")
        waitForText("2 条 ›")

        // Each slider is set to its minimum; the checks below expect 3 and 5, the low ends of the
        // ranges 3–50 and 5–100.
        slideToMin("总结触发轮数", below = "短期记忆上限")
        slideToMin("长期记忆上限", below = "保存")
        compose.tap("保存")
        waitForText("记忆参数已保存。")
        // The screen is left and opened again, so the values shown come from storage and not from
        // the screen's own state.
        compose.tap("返回")
        compose.tap("记忆设置")
        waitForText("3（3–50）")
        waitForText("5（5–100）")
        val saved = runBlocking { memories.config("char_baiyan") }
        assertEquals(listOf(3, 5), listOf(saved.shortTermTriggerRounds, saved.longTermMaxCount))

        // Newest first: 博士怕冷, then 博士爱喝咖啡.
        compose.tap("短期记忆")
        waitForText("博士怕冷")
        // Index 0 is the newest row, 博士怕冷.
        compose.onAllNodesWithText("编辑")[0].performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("博士怕冷，常披毯子")
        inDialog("保存").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("博士怕冷，常披毯子")
        // Index 1 is the second row, 博士爱喝咖啡.
        compose.onAllNodesWithText("删除")[1].performClick()
        inDialog("确认删除").performSemanticsAction(SemanticsActions.OnClick)
        compose.await { compose.onAllNodesWithText("博士爱喝咖啡").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("博士怕冷，常披毯子"), runBlocking { memories.all("char_baiyan") }.map { it.content })

        compose.tap("返回")
        // The count on the settings screen drops from 2 to 1 after the deletion.
        waitForText("1 条 ›")
        compose.tap("清空全部记忆")
        inDialog("继续").performSemanticsAction(SemanticsActions.OnClick)
        inDialog("确认清空").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("已清空该干员的全部记忆与状态。")
        // Clearing is done once exactly three count rows read "0 条 ›".
        compose.await { compose.onAllNodesWithText("0 条 ›").fetchSemanticsNodes().size == 3 }
        assertEquals(0, runBlocking { memories.all("char_baiyan") }.size)
    }
}
