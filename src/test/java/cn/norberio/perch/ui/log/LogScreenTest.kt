/*
 * Writes an entry to ChatLogStore, then taps the 关键指标 title on the Stats tab until the diagnostic
 * log opens. Export is checked by answering the create-document request with a file in the cache.
 * Clearing is checked through both confirmation dialogs, and afterwards both the screen and
 * ChatLogStore must be empty. Only the seventh tap opens the log, so the test checks the screen
 * after six taps first.
 */
package cn.norberio.perch.ui.log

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
import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.ui.navigation.Routes
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Diagnostic log: seven quick taps on the Stats metrics title open it; export writes a file; clearing takes two confirms. */
@RunWith(RobolectricTestRunner::class)
class LogScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun sevenTapsOpenTheLogWhichExportsAndClears() {
        // ChatLogStore is used directly through its own name, so the entry written here is the one
        // the log screen shows.
        ChatLogStore.append(ChatLogStore.Kind.PROCESS, "log-test-entry")
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        // The interaction returned by performScrollTo is kept and reused for all seven taps.
        val title = compose.onNodeWithText("关键指标").performScrollTo()
        // Six taps are not enough.
        repeat(6) { title.performClick() }
        // After six taps no node reads 诊断日志.
        assertTrue(compose.onAllNodesWithText("诊断日志").fetchSemanticsNodes().isEmpty())
        title.performClick()
        compose.onNodeWithText("log-test-entry").assertExists()

        // Export goes through the system file creator; the text is written to the picked file.
        compose.onNodeWithText("导出").performClick()
        compose.waitForIdle()
        // The export button starts an activity for a result, which Robolectric records; this takes
        // that request.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val file = File(compose.activity.cacheDir, "log.txt")
        // Answering with RESULT_OK and a file URI acts as if the user had picked log.txt in the
        // cache directory.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The export writes the file after the result arrives, so the test polls until the file
        // exists and holds the entry.
        compose.waitUntil(20_000) { file.exists() && "log-test-entry" in file.readText() }

        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("继续").performClick()
        compose.onNodeWithText("确认清空").performClick()
        compose.onNodeWithText("暂无日志。发起一次对话后，这里会出现请求与响应的协议结构记录。").assertExists()
        // ChatLogStore's entries value must be empty as well, not only the screen.
        assertTrue(ChatLogStore.entries.value.isEmpty())
    }
}
