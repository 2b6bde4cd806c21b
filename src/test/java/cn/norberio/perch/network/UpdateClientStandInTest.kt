package cn.norberio.perch.network

import cn.norberio.perch.BuildConfig
import cn.norberio.perch.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** UpdateClient 对本机更新与公告替身：检查、下载与 sha256 校验、公告。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateClientStandInTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val urls = Stubs.start()

    /** 下载 [release] 并报告 sha256 与大小是否与清单一致。 */
    private fun downloadMatches(client: UpdateClient, release: LatestRelease): Boolean {
        val file = File(temp.root, release.apkName)
        var progress = 0L
        client.download(release.apkUrl, file, onProgress = { done, _ -> progress = done })
        assertEquals(release.size, progress)
        return file.length() == release.size && client.sha256(file) == release.sha256
    }

    @Test
    fun updateCheckFindsNewerVersionAndVerifiesSha256() {
        val client = UpdateClient()
        val stable = client.fetchLatest("stable")!!
        assertTrue(stable.versionCode > BuildConfig.VERSION_CODE)
        assertTrue(stable.apkUrl.startsWith(urls.update))
        assertTrue(downloadMatches(client, stable))
        val beta = client.fetchLatest("beta")!!
        assertEquals(client.versionCodeOf(beta.versionName), beta.versionCode)
        assertTrue(beta.versionCode > stable.versionCode)

        val tampered = UpdateClient(apiBase = urls.update + "bad-sha/").fetchLatest("stable")!!
        assertEquals(stable.versionName, tampered.versionName)
        assertNotEquals(stable.sha256, tampered.sha256)
        assertTrue(!downloadMatches(client, tampered))
    }

    @Test
    fun noticeIsFetchedForTheChannel() {
        val client = UpdateClient()
        val stable = client.fetchNotice("stable")!!
        assertTrue(stable.title.contains("stable"))
        assertTrue(stable.body.contains(urls.update + "notice.json"))
        val beta = client.fetchNotice("beta")!!
        assertTrue(beta.title.contains("beta"))
        assertTrue(beta.epochSeconds > stable.epochSeconds)
    }
}
