// 替身：更新与公告服务器（UpdateClient.API_BASE）。update.json、notice.json 与 apk 文件，
// 照 network/UpdateClient.kt 的解析写成。
package cn.norberio.perch.stubs

import cn.norberio.perch.BuildConfig
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/**
 * 稳定渠道给出比本应用（[BuildConfig.VERSION_NAME]）新一个修订号的版本，beta 渠道新一个次版本号；
 * size 与 sha256 由所供的 apk 字节算出。路径前缀 `bad-sha/` 下的清单给出错误的 sha256（用于校验失败）。
 * 公告每两小时换一条：日期取应答时刻所在两小时段的起点，beta 公告晚一分钟。
 */
internal class UpdateServerStub : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.removePrefix(BASE_PATH)
        val wrongSha = path.startsWith(BAD_SHA_PREFIX)
        val name = path.removePrefix(BAD_SHA_PREFIX)
        return when {
            request.method != "GET" -> MockResponse.Builder().code(405).build()
            name == "update.json" -> json(updateManifest(wrongSha))
            name == "notice.json" -> json(notice(request.url.toString()))
            name.endsWith(".apk") -> MockResponse.Builder()
                .addHeader("Content-Type", "application/vnd.android.package-archive")
                .body(Buffer().write(apkBytes(name)))
                .build()
            else -> MockResponse.Builder().code(404).body("no stand-in for ${request.url.encodedPath}").build()
        }
    }

    private fun updateManifest(wrongSha: Boolean): JSONObject {
        val (major, minor, patch) = (BuildConfig.VERSION_NAME.split('.').map { it.toInt() } + listOf(0, 0, 0))
        fun item(versionName: String, versionCode: Int?): JSONObject {
            val fileName = "perch-$versionName.apk"
            val bytes = apkBytes(fileName)
            val sha = (if (wrongSha) bytes.reversedArray() else bytes).toByteString().sha256().hex()
            return JSONObject()
                .put("version_name", versionName)
                .apply { versionCode?.let { put("version_code", it) } }
                .put("apk", fileName)
                .put("size", bytes.size.toLong())
                .put("sha256", sha)
                .put("notes", "替身版本 $versionName（当前 ${BuildConfig.VERSION_NAME}）")
                .put("published_at", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())
        }
        val stable = "$major.$minor.${patch + 1}"
        val beta = "$major.${minor + 1}.0-beta.1"
        val channels = JSONObject()
            .put("stable", item(stable, major * 1_000_000 + minor * 10_000 + (patch + 1) * 100))
            .put("beta", item(beta, null))
        return JSONObject().put("platforms", JSONObject().put("android", JSONObject().put("channels", channels)))
    }

    private fun notice(url: String): JSONObject {
        val now = OffsetDateTime.now().truncatedTo(ChronoUnit.HOURS).let { it.minusHours(it.hour % 2L) }
        fun item(channel: String, date: OffsetDateTime) = JSONObject()
            .put("title", "本机替身公告（$channel）")
            .put("content", "这条公告由本机替身于 $date 应 $url 生成。")
            .put("date", date.toString())
            .put("link", url)
        val channels = JSONObject().put("stable", item("stable", now)).put("beta", item("beta", now.plusMinutes(1)))
        return JSONObject().put("platforms", JSONObject().put("android", JSONObject().put("channels", channels)))
    }

    /** apk 字节由文件名算出，超过一次读取缓冲（256 KiB），让下载进度回调多次。 */
    private fun apkBytes(fileName: String): ByteArray {
        val line = "Perch stand-in package $fileName\n".toByteArray()
        // These bytes are a repeated text line, not a real Android package, so only the download,
        // size and sha256 checks can pass on them.
        return ByteArray(APK_SIZE) { line[it % line.size] }
    }

    private fun json(body: JSONObject) = MockResponse.Builder()
        .addHeader("Content-Type", "application/json").body(body.toString()).build()

    companion object {
        /** 服务所在路径（UpdateClient 的 apiBase 以它结尾）。 */
        const val BASE_PATH = "/api/"

        /** 此前缀下的清单给出错误的 sha256。 */
        const val BAD_SHA_PREFIX = "bad-sha/"
        private const val APK_SIZE = 300 * 1024
    }
}
