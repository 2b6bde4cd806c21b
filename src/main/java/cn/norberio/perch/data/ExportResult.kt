package cn.norberio.perch.data

/**
 * 一次导出的结果：说明文字与各类数据的条数（未统计的为 0）。
 */
data class ExportResult(
    val labels: List<String> = emptyList(),
    val entries: Int = 0,
    val conversations: Int = 0,
    val messages: Int = 0,
    val memories: Int = 0,
    val lorebookEntries: Int = 0,
    val providers: Int = 0,
    val tokenUsages: Int = 0,
)
