/*
 * Runs a full backup round trip through MainActivity's UI. It creates a persona, stores a
 * conversation with one usage row, exports a complete backup to a zip through a faked
 * create-document picker, deletes the persona, and imports the zip twice through a faked
 * open-document picker. Persona changes go through PersonaMaintenanceCoordinator, and personas()
 * waits for each to finish. The test expects the conversation to return and its token usage not to
 * be duplicated.
 */
package cn.norberio.perch.ui.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.norberio.perch.MainActivity
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.data.StatsRepository
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.orchestration.PersonaMaintenanceCoordinator
import cn.norberio.perch.ui.navigation.Routes
import java.io.File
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
import org.robolectric.Shadows.shadowOf

/** 备份：完整备份经新建文档选择器导出为 zip，删掉人格后从设置导入，会话回到重建的人格里。 */
@RunWith(RobolectricTestRunner::class)
class BackupExportScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Koin lives in a global context; stopping it lets the next test's activity start it again.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * Matches by substring and waits up to 20 s for at least one node to appear.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitForText(text)
        val node = compose.onNodeWithText(text)
        // Scrolling fails for a node outside a scrollable container; that failure is ignored and
        // the click still goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** 系统文档选择器的回传：把 [target] 交回最近一次 startActivityForResult。 */
    private fun pick(action: String, target: Uri) {
        compose.waitForIdle()
        // Takes the newest intent started for a result and removes it from Robolectric's queue, so
        // each pick() handles a new picker launch.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(action, picker.intent.action)
        // Returns RESULT_OK with the target Uri as data, as a document picker would.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
    }

    private fun personas(block: PersonaMaintenanceCoordinator.() -> Unit, done: () -> Boolean) {
        val coordinator = GlobalContext.get().get<PersonaMaintenanceCoordinator>()
        coordinator.block()
        // Done means both the target state is reached and the coordinator is no longer busy.
        compose.waitUntil(20_000) { done() && !coordinator.busy.value }
        // The next request waits for the gate to be disposed, so the gate must be composed again first.
        compose.waitForIdle()
    }

    @Test
    fun completeBackupExportsAndImportsIntoAFreshPersona() {
        waitForText("CONVERSATIONS")
        // Creating a persona also makes it the active one, as the wait condition requires.
        personas({ createPersona("night", "夜班") }) { PersonaStore.active.value.id == "night" }
        val conversationId = runBlocking {
            val repo = GlobalContext.get().get<ConversationRepository>()
            repo.getOrCreateForOperator("char_lanxi", "岚汐").id.also {
                repo.upsertMessage(it, "m1", "assistant", "夜班病房见。")
                // One usage row tied to this conversation, so the count after the second import
                // can reveal a duplicate.
                GlobalContext.get().get<StatsRepository>().recordUsage("chat", it, 10, 20, 30)
            }
        }
        waitForText("岚汐")

        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        tap("设置")
        tap("导出备份")
        tap("导出完整备份")
        val zip = File(compose.activity.cacheDir, "perch-backup.zip")
        // A file Uri stands in for the picked document; the export writes the zip to that path.
        pick(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(zip))
        waitForText("备份已导出。")
        assertTrue(zip.length() > 0)

        // The persona and its database go away; the import creates it again from the zip.
        personas({ switchTo(PersonaStore.all.value.first { it.id == "doctor" }) }) { PersonaStore.active.value.id == "doctor" }
        personas({ deletePersona("night") }) { PersonaStore.all.value.none { it.id == "night" } }
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        tap("设置")
        tap("选择文件")
        pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip))
        // The first import restores one conversation.
        waitForText("聊天记录 1 个会话")
        tap("知道了")
        // Importing the same backup again adds no conversation and no second copy of its token usage.
        tap("选择文件")
        pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip))
        // The second import of the same file must not add the usage row again, as the count below
        // checks.
        waitForText("已导入")
        tap("知道了")
        val usages = runBlocking { GlobalContext.get().get<SharedDatabase>().tokenUsageDao().allOnce() }
        assertEquals(1, usages.count { it.conversationId == conversationId })

        personas({ switchTo(PersonaStore.all.value.first { it.id == "night" }) }) { PersonaStore.active.value.id == "night" }
        waitForText("岚汐")
        // PersonaStore outlives the test: leave only the default persona behind.
        personas({ switchTo(PersonaStore.all.value.first { it.id == "doctor" }) }) { PersonaStore.active.value.id == "doctor" }
        personas({ deletePersona("night") }) { PersonaStore.all.value.none { it.id == "night" } }
    }
}
