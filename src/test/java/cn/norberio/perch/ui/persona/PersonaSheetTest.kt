/*
 * Exercises the persona sheet opened from the Stats tab against the real Koin graph. It reads
 * PersonaStore and DatabaseHub directly to confirm what the UI did. The test is one ordered chain:
 * create alt, rename it, switch back to the original persona, then delete alt. Each step waits on
 * store state before the next one starts. A switch is detected by DatabaseHub.epoch changing from
 * a snapshot taken just before it.
 */
package cn.norberio.perch.ui.persona

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.norberio.perch.MainActivity
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.ui.navigation.Routes
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Personas from the Stats tab: create, rename, switch (the app rebuilds on the new database), delete. */
@RunWith(RobolectricTestRunner::class)
class PersonaSheetTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * A shared 20-second poll, used for both UI and store conditions.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /**
     * Goes to the Stats tab, then presses 切换. It is called again after each switch, because the
     * rebuild lands back on the conversation list.
     */
    private fun openSheet() {
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        compose.onNodeWithText("切换").performClick()
    }

    @Test
    fun createRenameSwitchAndDelete() {
        // The hub is fetched once, before any switch; later checks compare only its epoch.
        val hub = GlobalContext.get().get<DatabaseHub>()
        val doctorName = PersonaStore.active.value.name
        // This snapshot is taken before creation. A different value later shows the hub moved to
        // another database.
        var epoch = hub.epoch.value
        openSheet()
        compose.onNodeWithText("新建人格").performClick()
        // Field 0 takes the persona name and field 1 its id, following the order the sheet lays
        // them out.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("博士二号")
        // The legacy default id is reserved too: a later launch would migrate it into doctor.
        fields[1].performTextInput("default")
        // The reserved-id hint must appear while the id is default; the id is then replaced with
        // alt, which is accepted.
        until { compose.onAllNodesWithText("default 为默认人格保留").fetchSemanticsNodes().isNotEmpty() }
        fields[1].performTextReplacement("alt")
        compose.onNodeWithText("创建").performClick()
        // A new persona becomes the active one; the nav host is rebuilt on its database and starts
        // again on the conversation list.
        until { PersonaStore.active.value.id == "alt" }
        until { compose.onAllNodesWithText("CHATS").fetchSemanticsNodes().isNotEmpty() }
        assertNotEquals(epoch, hub.epoch.value)

        openSheet()
        // Index 1 is alt's 改 button, because the rename below is checked on alt. So the sheet
        // lists the original persona first.
        compose.onAllNodesWithText("改")[1].performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("夜班博士")
        compose.onNodeWithText("保存").performClick()
        until { PersonaStore.all.value.single { it.id == "alt" }.name == "夜班博士" }

        epoch = hub.epoch.value
        // Clicks the row showing the original name and excludes the text field. doctorName was
        // read before any change, and the switch is checked against the id doctor.
        compose.onNode(hasText(doctorName) and !hasSetTextAction()).performClick()
        until { PersonaStore.active.value.id == "doctor" }
        until { compose.onAllNodesWithText("CHATS").fetchSemanticsNodes().isNotEmpty() }
        assertNotEquals(epoch, hub.epoch.value)

        openSheet()
        // Again index 1 targets alt. Deleting needs two confirmations: 继续, then 确认删除.
        compose.onAllNodesWithText("删")[1].performClick()
        compose.onNodeWithText("继续").performClick()
        compose.onNodeWithText("确认删除").performClick()
        until { PersonaStore.all.value.none { it.id == "alt" } }
    }
}
