/*
 * Checks the app's update flow end to end: it opens Settings from the Stats tab, runs a check
 * against servers started by Stubs, lets the download be verified, and inspects the install intent
 * that the app fires. The init block runs before the compose rule launches MainActivity, so the
 * UpdateClient binding is already in Koin when the activity needs it. tearDown puts SettingsStore
 * back to stable with auto-check off and stops Koin. Each step goes through tap, which waits for
 * its text, scrolls to it if it can, and then clicks.
 */
package cn.norberio.perch.ui.components

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.norberio.perch.MainActivity
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.UpdateChannels
import cn.norberio.perch.network.UpdateClient
import cn.norberio.perch.stubs.Stubs
import cn.norberio.perch.ui.navigation.Routes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 更新：设置页「检查更新」→ 替身的新版本 → 下载并校验 → 应用根部的弹窗提供安装。 */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogsTest {
    init {
        // PerchApplication (created before this instance) already built an UpdateClient on the fixed
        // host; the coordinator, built when MainActivity starts, takes one pointed at the stand-in.
        Stubs.start()
        // Koin creates a single lazily, so this UpdateClient is only built when the update
        // coordinator first asks for it, which happens after Stubs.start() has run above.
        loadKoinModules(module { single { UpdateClient() } })
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        // SettingsStore outlives the test: later tests start without an automatic check.
        SettingsStore.setAutoUpdate(false)
        // The second test switches to 测试版, so the stable channel is put back here as well.
        SettingsStore.setUpdateChannel(UpdateChannels.STABLE)
        // The Koin context is global, and stopping it lets the next test's application start it
        // again.
        stopKoin()
    }

    private fun tap(text: String) {
        // The test fails if the text has not appeared within 20 seconds.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNodeWithText(text)
        // performScrollTo throws when the node has no scrollable ancestor, so its failure is
        // ignored and tap still works on fixed nodes.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    fun manualCheckDownloadsVerifiesAndOffersInstall() {
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        tap("设置")
        tap("检查更新")
        tap("立即更新")
        // The tap here mostly serves as a wait: the verification message only shows once the
        // download has passed the size and SHA-256 checks.
        tap("安装包已通过大小与 SHA-256 校验。")

        // The permission to install unknown packages is granted in Robolectric's package manager
        // before 安装 is tapped.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        tap("安装")
        // nextStartedActivity returns the last intent the application started and removes it from
        // the list; if nothing was started, the asserts below fail on null.
        val install = shadowOf(compose.activity.application).nextStartedActivity
        // Action and MIME type are paired so that one assertion compares both.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertEquals("cn.norberio.perch.fileprovider", install.data!!.authority)
        // Masking with the flag leaves only the read-URI grant, so any other flags on the intent
        // don't affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun autoCheckFollowsTheSwitchOnTheChosenChannel() {
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        tap("设置")
        // The beta channel is chosen before auto-check is switched on, so the immediate check runs
        // against it; the wait below then looks for a version containing -beta.1.
        tap("测试版")
        // Turning the switch on checks at once, silently unless a newer version is found.
        tap("自动检查更新")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("-beta.1", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("立即更新").assertExists()
    }
}
