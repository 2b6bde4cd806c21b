/*
 * Keeps four built-in documents and finds one by exact id; docIdForReference first turns loose
 * link text or a file name, trimmed and lowercased, into such an id.
 */
package cn.norberio.perch.ui.docs

/**
 * 文档目录：登记应用内可浏览的静态 Markdown 文档
 */
object DocCatalog {
    /**
     * Each id must equal a value docIdForReference returns, or that reference resolves to no
     * entry.
     */
    val entries: List<DocEntry> = listOf(
        DocEntry(id = "readme", title = "\u4f7f\u7528\u8bf4\u660e", assetName = "README.md"),
        DocEntry(id = "changelog", title = "\u66f4\u65b0\u65e5\u5fd7", assetName = "CHANGELOG.md"),
        DocEntry(id = "eula", title = "\u7528\u6237\u534f\u8bae\uff08EULA\uff09", assetName = "EULA.md"),
        DocEntry(id = "security", title = "\u5b89\u5168\u8bf4\u660e", assetName = "SECURITY.md"),
    )

    /**
     * Exact, case-sensitive match; a null or unknown id yields null, e.g. entry("README") finds
     * nothing.
     */
    fun entry(id: String?): DocEntry? = entries.firstOrNull { it.id == id }

    /**
     * 把文档引用（链接文字或文件名）映射到内置文档 id。
     * 识别不了返回 null。
     */
    fun docIdForReference(name: String): String? = when (name.trim().lowercase()) {
        "readme", "readme.md", "使用说明" -> "readme"
        "changelog", "changelog.md", "更新日志" -> "changelog"
        "security", "security.md", "安全说明" -> "security"
        "eula", "eula.md", "用户协议", "最终用户许可协议（eula）" -> "eula"
        else -> null
    }
}
