/*
 * Launches the real app through MainActivity under Robolectric and checks the first screen and the
 * operators tab. Data arrives asynchronously from the Koin-provided repositories, so each test
 * first waits for visible text and then asserts on test tags built from a prefix such as tab_,
 * index_ or section_. Koin is stopped after each test so that the next test's activity launch can
 * start it again.
 */
package cn.norberio.perch.ui.navigation

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import cn.norberio.perch.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** App start through MainActivity with the real Koin graph: the tabs and the bundled operators. */
@RunWith(RobolectricTestRunner::class)
class StartTabsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * Polls for up to 15 seconds until at least one node has exactly this text. If the text never
     * appears, waitUntil fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsConversationsThenOperatorsTabListsBundledOperatorsUnderInitials() {
        // Start destination: the conversation list with its tab bar.
        waitForText("还没有对话，去干员列表挑一位开始吧。")
        compose.onNodeWithText("CONVERSATIONS").assertIsDisplayed()
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()

        // The bundled worldview import fills the list; each operator sits under its pinyin initial.
        waitForText("白砚")
        // Only these five letters must have an index entry; the list may hold others.
        for (letter in listOf("B", "C", "L", "M", "Q")) {
            compose.onNodeWithTag("index_$letter").assertExists()
        }
        // Scrolls the lazy list first, because 青禾 under Q may sit below the fold and
        // assertIsDisplayed needs it on screen.
        compose.onNodeWithTag("operator_list").performScrollToNode(hasText("青禾"))
        compose.onNodeWithText("青禾").assertIsDisplayed()
        compose.onNodeWithTag("section_Q").assertIsDisplayed()
    }

    @Test
    fun operatorQueryFiltersAndLetterIndexJumps() {
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        waitForText("白砚")
        compose.onNodeWithTag("index_Q").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("青禾").assertIsDisplayed()

        // onNode needs exactly one editable node on this screen, which is the query field.
        compose.onNode(hasSetTextAction()).performTextInput("墨")
        // Waits for 白砚 to leave the list instead of using a fixed delay; the longer timeout gives
        // the filter time to apply.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("白砚").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("墨棘").assertIsDisplayed()
    }
}
