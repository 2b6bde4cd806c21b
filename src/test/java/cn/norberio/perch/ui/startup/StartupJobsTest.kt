package cn.norberio.perch.ui.startup

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.norberio.perch.MainActivity
import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.DictionaryRepository
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.WorldviewImporter
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.model.ImportState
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

/** PerchApplication's start-up chain, the operator import banner and the Stats tab, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * This is a getter, not a stored value. Each test has its own application and Koin, and
     * tearDown stops the old one.
     */
    private val koin get() = GlobalContext.get()

    /**
     * Passes once at least one node has the text. A missing text fails after 15 s.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startupChainRunsEveryStepAndImportsTheBundledOperators() {
        val importer = koin.get<WorldviewImporter>()
        val dictionary = koin.get<DictionaryRepository>()
        // The dictionary warm-up is the chain's last step: once it answers, every step has run.
        compose.waitUntil(15_000) { dictionary.search("墨石是什么").isNotEmpty() }
        // By the time the dictionary answers, the bundled import must have finished, not merely
        // started.
        assertEquals(ImportState.Done, importer.state.value)
        // A failing step would leave a line starting with this text in the chat log.
        assertTrue(ChatLogStore.entries.value.none { it.text.startsWith("启动初始化失败") })
        // first() takes the current list once instead of following later changes.
        val names = runBlocking { koin.get<OperatorRepository>().observeOperators().first() }.map { it.nameCn }
        // Compared as a set: only the names count, not their order.
        assertEquals(setOf("白砚", "赤鸢", "岚汐", "墨棘", "青禾"), names.toSet())
    }

    @Test
    fun failedImportShowsRetryAndRetryImports() {
        val importer = koin.get<WorldviewImporter>()
        compose.waitUntil(15_000) { importer.state.value == ImportState.Done }
        // The next import is forced (meta row gone) and its transaction is refused by the database.
        val sql = koin.get<DatabaseHub>().require().openHelper.writableDatabase
        // With no meta row, importIfNeeded does not skip, so the import runs again.
        sql.execSQL("DELETE FROM import_meta")
        // Every insert into import_meta aborts with this message. The banner below must show it.
        sql.execSQL("CREATE TRIGGER refuse_meta BEFORE INSERT ON import_meta BEGIN SELECT RAISE(ABORT, '磁盘已满'); END")
        // runBlocking lets the failed state settle before the UI is checked.
        runBlocking { importer.importIfNeeded() }

        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        waitForText("干员档案导入失败", substring = true)
        compose.onNodeWithText("磁盘已满", substring = true).assertExists()

        // The trigger must go before the retry, or the retry fails the same way.
        sql.execSQL("DROP TRIGGER refuse_meta")
        compose.onNodeWithText("重试").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("重试").fetchSemanticsNodes().isEmpty() }
        // The banner leaves as soon as the retry starts; the import itself may still be running.
        compose.waitUntil(15_000) { importer.state.value == ImportState.Done }
        // Exactly one row: the retry wrote the meta row once.
        assertEquals(1, sql.query("SELECT COUNT(*) FROM import_meta").use { it.moveToFirst(); it.getInt(0) })
    }

    @Test
    fun statsShowFiguresAndADoctorAvatarIsPicked() {
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        // The bundled Doctor record brings the avatars to pick from.
        waitForText("点头像可更换头像")
        compose.onNodeWithText("干员档案").assertExists()
        // Six bundled records (five operators and the Doctor) and ten images from the manifest.
        compose.onNodeWithText("6").assertExists()
        compose.onNodeWithText("10").assertExists()

        compose.onNodeWithContentDescription("博士").performClick()
        waitForText("选择博士头像")
        // The last node described 博士 is expected to be the hooded avatar checked below. The first
        // one is the avatar that opened the picker.
        compose.onAllNodesWithContentDescription("博士").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitForText("已更换博士头像。")
        val doctor = runBlocking { koin.get<OperatorRepository>().observeOperator("Doctor").first() }
        assertEquals("operators/Doctor/avatars/博士_兜帽.png", doctor?.displayAvatar)
    }
}
