/*
 * Fetches the update and notice manifests as size-capped JSON text, picks the entry for the
 * requested channel, and downloads and hashes release APKs. fetchLatest and fetchNotice each fetch
 * with getText through their own OkHttp client and pass the body to a parser. A beta caller is
 * also offered the stable entry, and the newer one wins. A release is accepted only with a
 * positive version code, an .apk file name, an HTTPS URL on the service host, a size and a hash.
 * download writes to a .part file before moving it into place, and sha256 returns a file's
 * lowercase hex digest.
 */
package cn.norberio.perch.network

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Buffer

import org.json.JSONException
import org.json.JSONObject

/**
 * Redirects are turned off in the default client, so a 3xx reply is not successful and getText or
 * download report it as an IOException such as "HTTP 302".
 */
class UpdateClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
    /** 更新与公告服务的地址；系统属性 perch.updateBase 可把它指向本机替身。 */
    private val apiBase: String = System.getProperty("perch.updateBase") ?: API_BASE,
) {
    /**
     * Derived from client through newBuilder, with 5-second connect and read timeouts so a slow
     * notice request gives up sooner than the update request.
     */
    private val noticeClient: OkHttpClient = client.newBuilder()
        .connectTimeout(NOTICE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(NOTICE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun fetchLatest(channel: String): LatestRelease? =
        parseLatest(body = getText(apiBase + "update.json", client), channel = channel)

    fun fetchNotice(channel: String): NoticeData? =
        parseNotice(body = getText(apiBase + "notice.json", noticeClient), channel = channel)

    /**
     * Returns null when the platforms or android object is missing; only malformed JSON becomes a
     * ManifestException. For any channel except beta, the answer is that channel's item or null.
     */
    internal fun parseLatest(body: String, channel: String): LatestRelease? {
        val android = try {
            JSONObject(body)
                .optJSONObject("platforms")
                ?.optJSONObject("android")
        } catch (_: JSONException) {
            throw ManifestException("更新清单格式不正确，请稍后重试。")
        } ?: return null

        val channels = android.optJSONObject("channels")
        val selected = channels?.optJSONObject(channel)?.let(::parseChannelItem)
        if (channel != CHANNEL_BETA) return selected

        // For beta, the stable item is also parsed and the higher versionCode wins; on a tie,
        // maxByOrNull keeps the first element, the beta item.
        val stable = channels?.optJSONObject(CHANNEL_STABLE)?.let(::parseChannelItem)
        return listOfNotNull(selected, stable).maxByOrNull { it.versionCode }
    }

    private fun parseChannelItem(item: JSONObject): LatestRelease? {
        val versionName = item.optString("version_name").trim()
        val apkUrl = item.optString("apk").trim()
        if (versionName.isEmpty() || apkUrl.isEmpty()) return null

        // A missing or non-positive version_code falls back to the code derived from version_name,
        // so "1.2.3" gives 1020300.
        val versionCode = item.optInt("version_code", 0).takeIf { it > 0 }
            ?: versionCodeOf(versionName)
        if (versionCode <= 0) return null
        // Takes the last path segment and drops any query, so "dl/app-1.2.apk?t=1" yields
        // "app-1.2.apk".
        val fileName = apkUrl.substringAfterLast('/').substringBefore('?')
        if (fileName.isEmpty() || !fileName.endsWith(".apk", ignoreCase = true)) return null

        // Only HTTPS downloads from the update server's own host are accepted.
        val baseUrl = apiBase.toHttpUrl()
        // A relative apk value is resolved against apiBase, so a plain file name points into the
        // same directory as update.json.
        val downloadUrl = baseUrl.resolve(apkUrl) ?: return null
        if (!downloadUrl.isHttps || downloadUrl.host != baseUrl.host) return null

        val size = item.optLong("size", 0L)
        val sha256 = item.optString("sha256").trim()
        // Both size and hash are required, so an entry without either is skipped rather than
        // offered without a way to check it.
        if (size <= 0L || sha256.isEmpty()) return null

        return LatestRelease(
            versionCode = versionCode,
            versionName = versionName,
            apkName = fileName,
            apkUrl = downloadUrl.toString(),
            size = size,
            sha256 = sha256,
            notes = item.optString("notes").trim(),
            publishedAt = item.optString("published_at").trim(),
        )
    }

    /**
     * Unlike parseLatest, a JSONException from a malformed body is not caught here.
     */
    internal fun parseNotice(body: String, channel: String): NoticeData? {
        val platforms = JSONObject(body).optJSONObject("platforms") ?: return null
        val android = platforms.optJSONObject("android") ?: return null
        val channels = android.optJSONObject("channels")
        // The stable channel's notice is used, or the android object itself when no stable item
        // exists; any channel other than beta gets only this one.
        val selected = parseNoticeItem(channels?.optJSONObject(CHANNEL_STABLE) ?: android)
        if (channel != CHANNEL_BETA) return selected
        // Beta also parses its own notice and keeps the later one by epochSeconds; on equal times
        // the stable notice, listed first, is kept.
        return listOfNotNull(selected, parseNoticeItem(channels?.optJSONObject(channel)))
            .maxByOrNull { it.epochSeconds }
    }

    private fun parseNoticeItem(item: JSONObject?): NoticeData? {
        item ?: return null
        val content = item.optString("content").trim()
        if (content.isEmpty()) return null
        // A notice whose date is missing or cannot be parsed is dropped, even if it has content.
        val publishedAt = parseEpochSeconds(item.optString("date")) ?: return null
        return NoticeData(
            epochSeconds = publishedAt,
            title = item.optString("title").trim(),
            body = content,
            link = item.optString("link").trim(),
        )
    }

    fun download(
        url: String,
        dest: File,
        isCancelled: () -> Boolean = { false },
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        // The temporary file sits beside dest, so the final renameTo stays in one directory.
        dest.parentFile?.mkdirs()
        val tmp = File(dest.parentFile, dest.name + ".part")
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
        val callClient = client.newBuilder()
            .readTimeout(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        try {
            callClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // An unknown or empty length is reported as 0, so onProgress callers must handle
                // total being 0.
                val total = response.body.contentLength().takeIf { it > 0 } ?: 0L
                var done = 0L
                response.body.byteStream().use { inp ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            // Cancellation is checked before each read, so it takes effect within
                            // one chunk of up to 256 KiB.
                            if (isCancelled()) {
                                throw CancellationException("更新下载已取消")
                            }
                            val n = inp.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            onProgress(done, total)
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Any failure, including cancellation, removes the partial file and rethrows the
            // original throwable unchanged.
            tmp.delete()
            throw throwable
        }
        // If the rename fails, the data is copied over dest and the .part file is then deleted.
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { inp ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte is formatted as two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Uses the first four digit runs as major, minor, patch and build; "2.10.5-b7" gives 2000000 +
     * 100000 + 500 + 7 = 2100507. Missing parts count as 0, and a run too large for Int becomes 0.
     */
    fun versionCodeOf(versionName: String): Int {
        val parts = Regex("""\d+""").findAll(versionName)
            .take(4)
            .map { it.value.toIntOrNull() ?: 0 }
            .toList()
        val major = parts.getOrElse(0) { 0 }
        val minor = parts.getOrElse(1) { 0 }
        val patch = parts.getOrElse(2) { 0 }
        val build = parts.getOrElse(3) { 0 }
        return major * 1_000_000 + minor * 10_000 + patch * 100 + build
    }

    companion object {
        const val API_BASE = "https://updates.example/api/"
        const val UPDATE_URL = API_BASE + "update.json"
        const val NOTICE_URL = API_BASE + "notice.json"

        private const val CHANNEL_BETA = "beta"
        private const val CHANNEL_STABLE = "stable"
        private const val USER_AGENT = "ArkP-updater"
        private const val NOTICE_TIMEOUT_SECONDS = 5L
        private const val DOWNLOAD_TIMEOUT_SECONDS = 30L
        /**
         * Caps manifest bodies at 1 MiB; a body of exactly that size is still accepted.
         */
        private const val MAX_TEXT_BODY_BYTES = 1024L * 1024L
        private const val TEXT_READ_CHUNK_BYTES = 64L * 1024L
        private const val TEXT_BODY_TOO_LARGE = "更新服务返回内容过大，请稍后重试。"
    }

    private fun getText(url: String, httpClient: OkHttpClient): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json")
            .build()
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")

            val source = response.body.source()
            val body = Buffer()
            var total = 0L
            while (true) {
                // Each read moves at most 64 KiB into the buffer, so the size check runs before
                // more than one extra chunk is held in memory.
                val read = source.read(body, TEXT_READ_CHUNK_BYTES)
                if (read == -1L) break
                total += read
                if (total > MAX_TEXT_BODY_BYTES) {
                    throw ManifestException(TEXT_BODY_TOO_LARGE)
                }
            }
            body.readUtf8()
        }
    }

    /**
     * Tries three formats in turn: a date-time with an offset, an instant in UTC, then a local
     * date-time read in the device's default zone; returns null when none of them matches.
     */
    private fun parseEpochSeconds(text: String): Long? {
        val value = text.trim()
        if (value.isEmpty()) return null
        return runCatching { OffsetDateTime.parse(value).toEpochSecond() }.getOrNull()
            ?: runCatching { Instant.parse(value).epochSecond }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toEpochSecond() }.getOrNull()
    }
}
