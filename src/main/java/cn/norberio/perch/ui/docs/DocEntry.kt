package cn.norberio.perch.ui.docs

/** 应用内可浏览的静态文档。 */
data class DocEntry(
    /** 稳定标识。 */
    val id: String,
    /** 显示标题。 */
    val title: String,
    /** 文档资源文件名。 */
    val assetName: String,
)
