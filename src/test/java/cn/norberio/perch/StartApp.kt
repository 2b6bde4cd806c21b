package cn.norberio.perch

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import cn.norberio.perch.stubs.AndroidKeyStoreStandIn
import cn.norberio.perch.stubs.Stubs
import cn.norberio.perch.ui.navigation.Routes
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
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
class StartApp {
    init {
        Stubs.start() // before PerchApplication builds its clients
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitUntil(30_000) {
            compose.onAllNodesWithTag("tab_${Routes.CONVERSATIONS}").fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("PERCH FIRST SCREEN:\n" + texts.joinToString("\n"))
        val png = File("target/perch-start.png")
        png.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("PERCH SCREENSHOT: ${png.absolutePath}")
    }
}
