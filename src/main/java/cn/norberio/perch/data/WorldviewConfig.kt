package cn.norberio.perch.data

import android.net.Uri

/**
 * 世界观资源的固定来源。版本信息在同一主机的 manifest.json 中。
 */
object WorldviewConfig {
    const val BASE_URL = "https://perch-assets.example/api/v1/"
    const val MANIFEST_URL = BASE_URL + "manifest.json"

    fun url(relativePath: String): String = BASE_URL + relativePath
        .trimStart('/')
        .split('/')
        .joinToString("/") { segment -> Uri.encode(segment) }
}
