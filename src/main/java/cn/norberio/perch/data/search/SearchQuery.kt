package cn.norberio.perch.data.search

/**
 * 一条解析后的搜索查询。
 *
 * - [required]：AND 词条（`+term`），必须全部出现。
 * - [optional]：OR 词条（`term`），非空时至少出现其一。
 * - [excluded]：NOT 词条（`-term`），不能出现。
 * - [truncated]：是否触碰了词条数量上限。
 */
data class SearchQuery(
    val required: List<String>,
    val optional: List<String>,
    val excluded: List<String>,
    val truncated: Boolean = false,
) {
    /** 必须 + 或 的词条。 */
    val positives: List<String> get() = required + optional

    /**
     * A query with only excluded terms is not usable, since nothing positive could narrow the
     * results; callers should check this before matching.
     */
    val isUsable: Boolean get() = positives.isNotEmpty()

    /** 去重（大小写不敏感）后的正向词条；不包含 NOT 词条。 */
    val highlightTerms: List<String>
        get() = positives.distinctBy { it.lowercase() }
}
