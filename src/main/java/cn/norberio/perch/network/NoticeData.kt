package cn.norberio.perch.network

/** 公告的数据。 */
data class NoticeData(
    val epochSeconds: Long,
    val title: String,
    val body: String,
    val link: String,
)
