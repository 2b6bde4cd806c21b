package cn.norberio.perch.network

/** 最新版本的数据。 */
data class LatestRelease(
    val versionCode: Int,
    val versionName: String,
    val apkName: String,
    val apkUrl: String,
    val size: Long,
    val sha256: String,
    val notes: String,
    val publishedAt: String,
)
