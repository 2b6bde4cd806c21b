package cn.norberio.perch.ui.backup

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.Persona
import cn.norberio.perch.data.ThemeMode
import cn.norberio.perch.ui.theme.PerchTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 备份导出：完整备份经新建文档选择器选定位置后以 complete = true 导出；未选人格时不能按所选导出。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupExportScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The compose rule hosts content in ComponentActivity, which the app manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun completeBackupGoesThroughTheCreateDocumentPicker() {
        val exports = mutableListOf<Pair<Uri, Boolean>>()
        val state = BackupExportUiState(personas = listOf(Persona("doctor", "博士", "perch.db", 0L, 0)))
        compose.setContent {
            PerchTheme(ThemeMode.LIGHT) {
                BackupExportScreen(state, {}, {}, {}, { uri, complete -> exports += uri to complete }, {})
            }
        }
        compose.onNodeWithText("导出所选内容", substring = true).assertHasNoClickAction()
        compose.onNodeWithText("导出完整备份", substring = true).performClick()

        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".zip"))
        val target = Uri.parse("content://test/backup.zip")
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        compose.waitForIdle()
        assertEquals(listOf(target to true), exports)
    }
}
