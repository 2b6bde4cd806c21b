/*
 * Loads the bundled readme through DocumentViewModel and DocRepository, without any activity, and
 * takes the bullet item that mentions CHANGELOG.md. It then renders that item's link text on its
 * own in MarkdownContent and clicks it. The test passes when the click callback receives the
 * changelog document id. A RuleChain registers ComponentActivity with the package manager before
 * the compose rule starts.
 */
package cn.norberio.perch.ui.docs

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.DocRepository
import cn.norberio.perch.data.ThemeMode
import cn.norberio.perch.ui.theme.PerchTheme
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 内置文档：读出并解析，文中指向另一篇文档的链接打开那篇文档。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocumentLinksTest {
    /**
     * This rule has no annotation of its own; it runs only as the inner part of the chain below,
     * after the activity has been registered.
     */
    private val compose = createComposeRule()

    /** The compose rule hosts content in ComponentActivity, which the app manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                // addActivityIfNotPresent adds ComponentActivity to Robolectric's package manager
                // so that the compose rule can launch it.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun bundledDocLoadsAndItsLinkOpensAnotherDoc() {
        val vm = DocumentViewModel("readme", DocRepository(ApplicationProvider.getApplicationContext(), Dispatchers.IO))
        // The view model resumes on the main looper, which Robolectric runs only when idled.
        val deadline = System.currentTimeMillis() + 10_000
        // The loop polls for at most 10 seconds: each pass sleeps 20 ms so the IO work can go on,
        // then idles the main looper so the view model can publish its result.
        while (vm.state.value is DocumentUiState.Loading && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Any state other than Content fails the test with that state's text, which also covers a
        // load that is still running when the time runs out.
        val blocks = (vm.state.value as? DocumentUiState.Content ?: error(vm.state.value.toString())).blocks
        assertTrue(blocks.first() is MarkdownBlock.Heading)
        // first throws if no bullet item mentions CHANGELOG.md.
        val link = blocks.filterIsInstance<MarkdownBlock.BulletList>().flatMap { it.items }.first { "CHANGELOG.md" in it.text }

        val opened = mutableListOf<String>()
        compose.setContent {
            // The text between 见 and the next 。 is rendered as a single paragraph. If 见 is
            // missing, substringAfter returns the whole item. Each link target the content reports
            // is added to opened.
            PerchTheme(ThemeMode.LIGHT) { MarkdownContent(listOf(MarkdownBlock.Paragraph(link.text.substringAfter("见").substringBefore("。"))), { opened += it }) }
        }
        compose.onNodeWithText("更新日志").performClick()
        // The CHANGELOG.md link is expected to report the document id changelog.
        assertEquals(listOf("changelog"), opened)
    }
}
