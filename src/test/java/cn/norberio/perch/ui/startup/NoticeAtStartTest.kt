package cn.norberio.perch.ui.startup

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.norberio.perch.MainActivity
import cn.norberio.perch.network.UpdateClient
import cn.norberio.perch.orchestration.NoticeCenter
import cn.norberio.perch.stubs.Stubs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The notice stand-in's notice at start (PersonaRoot + NoticeDialog), muted on confirm. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NoticeAtStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Koin is held in the global context. Stopping it after each test lets the next test's
     * application start Koin again.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun noticeShowsAtStartAndStaysHiddenAfterMute() {
        val title = "本机替身公告（stable）"
        // The notice check runs in the background after start-up, so the dialog is polled for
        // rather than expected at once.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        // The mute checkbox: the one text-less tap target beside its label.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("下次更新前不再弹出")) and !hasText("", substring = true))
            .performClick()
        compose.onNodeWithText("确定").performClick()
        // Waits until no node shows the title at all. A dialog that is still leaving would fail
        // the mute check below.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty() }

        // The next start's check fetches the same notice and keeps it hidden.
        val job = SupervisorJob()
        // This is built on the running app's UpdateClient, so the mute recorded above decides the
        // result. Its own SupervisorJob lets the test find and join what it launches.
        val nextStart = NoticeCenter(GlobalContext.get().get<UpdateClient>(), CoroutineScope(Dispatchers.IO + job))
        nextStart.requestOnce(delayMs = 0)
        // Joins every coroutine that requestOnce launched. Without this, notice would be read
        // before the fetch and be null whatever the mute did.
        runBlocking { job.children.toList().joinAll() }
        assertNull(nextStart.notice.value)
    }

    init {
        // The application is created lazily, by the rule's launch: the stand-ins are up before
        // PerchApplication builds its UpdateClient.
        Stubs.start()
    }
}
