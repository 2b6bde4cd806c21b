/*
 * Builds asset URLs by joining a relative path to a base that is re-read on each access.
 */
package cn.norberio.perch.data

import android.net.Uri

/**
 * 世界观资源的固定来源。版本信息在同一主机的 manifest.json 中。
 */
object WorldviewConfig {
    /** 系统属性 perch.worldviewBase 可把它指向本机替身。 */
    val BASE_URL: String get() = System.getProperty("perch.worldviewBase") ?: "https://perch-assets.example/api/v1/"
    val MANIFEST_URL: String get() = BASE_URL + "manifest.json"

    /**
     * Leading slashes are trimmed and each segment is encoded separately, so "/a b/c.json" becomes
     * BASE_URL + "a%20b/c.json".
     */
    fun url(relativePath: String): String = BASE_URL + relativePath
        .trimStart('/')
        .split('/')
        .joinToString("/") { segment -> Uri.encode(segment) }
}
