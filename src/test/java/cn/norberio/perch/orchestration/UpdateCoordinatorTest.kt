package cn.norberio.perch.orchestration

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.network.UpdateClient
import cn.norberio.perch.stubs.Stubs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 更新：对本机更新替身检查、下载并校验 SHA-256，校验通过后经 FileProvider 提供安装。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val urls = Stubs.start()
    /**
     * With the Unconfined dispatcher, coordinator work runs on the calling thread up to its first
     * suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @Before
    fun setUp() {
        SettingsStore.init(app)
        // Clears any download recorded by an earlier test so that the null check below means
        // something.
        SettingsStore.clearDownloadedUpdate()
    }

    @After
    fun tearDown() {
        scope.cancel()
        SettingsStore.clearDownloadedUpdate()
    }

    /**
     * Lists FAILED among the awaited stages so a failure ends the wait at once instead of running
     * into the 20 s timeout.
     */
    private fun UpdateCoordinator.await(vararg stages: UpdateStage): UpdateUiState =
        runBlocking { withTimeout(20_000) { state.first { it.stage in stages } } }

    private fun checkAndDownload(apiBase: String): UpdateUiState {
        val coordinator = UpdateCoordinator(app, UpdateClient(apiBase = apiBase), scope)
        // manual = true asks for a user-initiated check on the "stable" channel; the following
        // await needs FOUND before confirming.
        coordinator.check("stable", manual = true)
        val found = coordinator.await(UpdateStage.FOUND, UpdateStage.NO_UPDATE, UpdateStage.FAILED)
        assertEquals(UpdateStage.FOUND, found.stage)
        coordinator.onConfirmUpdate()
        return coordinator.await(UpdateStage.READY_TO_INSTALL, UpdateStage.FAILED)
    }

    @Test
    fun wrongSha256IsRejectedAndTheFileDeleted() {
        val failed = checkAndDownload(urls.update + "bad-sha/")
        assertEquals(UpdateStage.FAILED, failed.stage)
        assertTrue(failed.message, failed.message.contains("SHA-256"))
        assertNull(SettingsStore.downloadedUpdate())
        // listFiles() is null when the updates folder does not exist; orEmpty() makes that count
        // as no .apk left.
        assertFalse(File(app.cacheDir, "updates").listFiles().orEmpty().any { it.name.endsWith(".apk") })
    }
}
