package cn.norberio.perch

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.Shadows.shadowOf

// Waits and taps shared by the tests that drive MainActivity.

/** Polls until [done]; the main looper is run between polls, view-model coroutines resume there. */
fun ComposeTestRule.await(timeoutMillis: Long = 20_000, done: () -> Boolean) = waitUntil(timeoutMillis) {
    // Under Robolectric, posted main-thread work runs only when the looper is idled. Without this,
    // done() would never turn true and the wait would time out.
    shadowOf(Looper.getMainLooper()).idle()
    done()
}

/** Polls until a node shows [text] or, with [present] false, until none does. */
fun ComposeTestRule.waitForText(text: String, present: Boolean = true, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == present }

/** Waits for [text], scrolls its first node into view where it has a scrollable parent, and clicks it. */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    // performScrollTo throws when the node has no scrollable ancestor. runCatching drops that, and
    // the click still happens.
    onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}
