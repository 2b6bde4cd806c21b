package cn.norberio.perch

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import cn.norberio.perch.orchestration.NoticeCenter
import cn.norberio.perch.stubs.AndroidKeyStoreStandIn
import cn.norberio.perch.stubs.Stubs
import cn.norberio.perch.ui.navigation.Routes
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/**
 * The start command (README): starts the stand-ins of stubs/ and points the app's fixed hosts at
 * them, launches PerchApplication and MainActivity under Robolectric, waits for the first screen,
 * prints its text and writes target/perch-start.png.
 *     mvn -B test -Dtest=StartApp
 * Not named *Test, so `mvn test` alone does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartApp {
    init {
        // PerchApplication is created lazily, by the rule's launch: the stand-ins are up before it
        // builds its clients and asks for the notice.
        Stubs.start()
        // Installed before launch, since Robolectric provides no Android Keystore for the app's
        // key encryption.
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The conversations tab shows the first screen is composed. 30 s also covers the lazy
        // application start and client setup.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithTag("tab_${Routes.CONVERSATIONS}").fetchSemanticsNodes().isNotEmpty()
        }
        // The notice at start comes after a short delay (none while it is muted).
        runCatching { compose.waitUntil(10_000) { GlobalContext.get().get<NoticeCenter>().notice.value != null } }
        // Lets the notice dialog, if it came, finish composing before its text is collected.
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // Only the Text property is collected. Content descriptions and editable text are not
            // printed.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        // The screen and, above it, the notice dialog's window: one root each.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("PERCH FIRST SCREEN:\n" + texts.joinToString("\n"))
        // Relative to the working directory, which is the module root under mvn.
        val png = File("target/perch-start.png")
        png.outputStream().use {
            // Only the first root is captured, so the image holds one window. PNG is lossless and
            // ignores the quality argument.
            compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("PERCH SCREENSHOT: ${png.absolutePath}")
    }
}
