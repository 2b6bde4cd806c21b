/*
 * Drives MainActivity from the Stats tab into the global lore page and takes one entry through its
 * whole life: it is added through the dialog, its content is replaced, it is switched off and then
 * deleted. After each step the test waits for the on-screen message. Where it matters, it reads
 * the rows LoreRepository gives for scope null to check what was stored. Dialog lookups only match
 * nodes under a dialog, so labels such as 保存 on the page behind cannot match. stopKoin clears the
 * global Koin context after each test.
 */
package cn.norberio.perch.ui.worldbook

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.norberio.perch.MainActivity
import cn.norberio.perch.waitForText
import cn.norberio.perch.data.LoreRepository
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

/** Stats → 自定义设定（全局）: add, edit, disable and delete a global lore entry. */
@RunWith(RobolectricTestRunner::class)
class WorldBookTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * Substring matching lets a status message or row summary match when it is only part of a
     * longer text node.
     */
    private fun waitForText(text: String) = compose.waitForText(text, substring = true)

    private fun globalLore() = runBlocking { GlobalContext.get().get<LoreRepository>().observeForScope(null).first() }

    private val inDialog = hasAnyAncestor(isDialog())

    /**
     * The index counts editable fields inside the dialog in semantics order, so adding or moving a
     * field shifts every index used below.
     */
    private fun dialogField(index: Int) = compose.onAllNodes(hasSetTextAction() and inDialog)[index]

    private fun dialogAction(label: String) =
        compose.onNode(hasText(label) and inDialog).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun globalEntryAddEditDisableDelete() {
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        waitForText("自定义设定（全局）")
        // performScrollTo comes first because the row may sit below the visible part of the Stats
        // page.
        compose.onNodeWithText("自定义设定（全局）").performScrollTo().performClick()
        waitForText("暂无自定义设定。")

        compose.onNodeWithText("新增").performClick()
        // Dialog fields: 标题, 触发关键词, 内容, 优先级.
        dialogField(0).performTextInput("龙门")
        dialogField(1).performTextInput("龙门，近卫局")
        dialogField(2).performTextInput("龙门是移动城市。")
        dialogAction("保存")
        waitForText("已保存条目「龙门」。")
        // The keywords were typed with a full-width comma and come back joined by a slash.
        // Priority was never typed and shows as 0.
        waitForText("龙门 / 近卫局 · 前置 · 优先级 0 · 防递归")

        compose.onNodeWithText("龙门是移动城市。").performClick()
        dialogField(2).performTextReplacement("龙门是炎国的移动城市。")
        dialogAction("保存")
        waitForText("龙门是炎国的移动城市。")
        assertEquals(listOf("龙门是炎国的移动城市。"), globalLore().map { it.content })

        // onNode fails if more than one node matches, so this also checks that the page shows a
        // single switch.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        waitForText("已停用「龙门」。")
        assertEquals(false, globalLore().single().enabled)

        compose.onNodeWithText("龙门是炎国的移动城市。").performClick()
        dialogAction("删除")
        dialogAction("继续")
        dialogAction("确认删除")
        waitForText("已删除条目「龙门」。")
        assertTrue(globalLore().isEmpty())
    }
}
