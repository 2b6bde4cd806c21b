/*
 * Splits raw input into signed terms for a SearchQuery, then either checks text against it in
 * memory or builds SQL LIKE patterns from its terms. Full-width and minus-sign variants become
 * spaced ASCII signs first, so a lone sign applies to the next token.
 */
package cn.norberio.perch.data.search

/**
 * 将用户的搜索输入解析为结构化的 [SearchQuery]，并提供宽松的内存匹配逻辑。
 *
 * 语法：
 * - 空白（空格、换行、全角空格）分隔词条；**无前缀词条为 OR，`+` 为 AND**；
 * - `-` 前缀词条为 NOT（从结果中排除）；
 * - `+` 前缀词条为 AND（必须匹配）；
 * - 匹配时大小写不敏感。
 *
 * 示例：`+猫 -狗 橘色` → 必须包含「猫」，不能包含「狗」，且须包含「橘色」（唯一的 OR 词条）。
 */
object SearchQueryParser {

    /** 词条数量上限。 */
    private const val MAX_TERMS = 12

    /** 单个词条最大长度（字符）。 */
    private const val MAX_TERM_LENGTH = 50

    /**
     * Each run of whitespace or ideographic spaces counts as one separator, and the filter below
     * drops the empty pieces left by leading or trailing separators.
     */
    private val separatorRegex = Regex("[\\s\\u3000]+")

    /** 解析原始输入。详见类注释。 */
    fun parse(raw: String): SearchQuery {
        val required = mutableListOf<String>()
        val optional = mutableListOf<String>()
        val excluded = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        // Counts every accepted body, including ones later dropped as duplicates, so "a a" uses
        // two of the twelve slots.
        var terms = 0
        var truncated = false

        val normalized = raw
            .replace("＋", " + ")
            .replace("－", " - ")
            .replace("−", " - ")

        // Set by a standalone sign token and consumed by the next token; a trailing lone sign is
        // discarded.
        var pendingSign: Char? = null
        normalized.split(separatorRegex)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach tokenLoop@{ rawToken ->
                // 单独的 `+` 或 `-` 视作下一词条的前缀
                if (rawToken.length == 1 && isPlus(rawToken[0])) {
                    pendingSign = '+'
                    return@tokenLoop
                }
                if (rawToken.length == 1 && isMinus(rawToken[0])) {
                    pendingSign = '-'
                    return@tokenLoop
                }

                var body = rawToken
                var ownSign: Char? = null
                if (isPlus(body[0])) {
                    ownSign = '+'
                    body = body.drop(1).trim()
                } else if (isMinus(body[0])) {
                    ownSign = '-'
                    body = body.drop(1).trim()
                }
                // 单独的前缀优先于词条自身的符号
                val sign = pendingSign ?: ownSign
                // A pending sign outranks the token's own sign, so "+ -cat" yields the required
                // term "cat".
                pendingSign = null
                if (body.isEmpty()) return@tokenLoop
                // Once twelve terms are taken, any further term only sets truncated.
                if (terms >= MAX_TERMS) {
                    truncated = true
                    return@tokenLoop
                }
                terms++
                val value = body.take(MAX_TERM_LENGTH)
                // The key joins the sign and the lowercased value, so "Cat" and "cat" collapse
                // into one term, while "cat" and "-cat" are both kept.
                val dedupKey = "${sign ?: ' '}:${value.lowercase()}"
                if (seen.add(dedupKey)) {
                    when (sign) {
                        '+' -> required += value
                        '-' -> excluded += value
                        else -> optional += value
                    }
                }
            }

        return SearchQuery(required, optional, excluded, truncated)
    }

    /**
     * 判断一段文本是否匹配查询。
     *
     * - 所有 [SearchQuery.required] 词条必须出现；
     * - 至少一个 [SearchQuery.optional] 词条出现；若只有 + 词条则省略此项；
     * - 没有任何 [SearchQuery.excluded] 词条出现。
     */
    fun matches(text: String, query: SearchQuery): Boolean {
        val lower = text.lowercase()
        // These are plain substring tests on lowercased text, so the query "+cat -dog orange"
        // matches "Orange cat" but not "cat and dog".
        if (!query.required.all { lower.contains(it.lowercase()) }) return false
        if (query.optional.isNotEmpty()) {
            if (query.optional.none { lower.contains(it.lowercase()) }) return false
        }
        if (query.excluded.any { lower.contains(it.lowercase()) }) return false
        return true
    }

    /**
     * 将词条转换为带通配符的 LIKE 模式（通配符已转义）。
     * 用于 `LIKE ? ESCAPE '\'` 子句。
     */
    fun likePattern(term: String): String {
        // Backslash-escapes percent, underscore and backslash before lowercasing, so "50%_off"
        // becomes "%50\%\_off%".
        val escaped = buildString {
            for (ch in term) {
                when (ch) {
                    '%', '\\', '_' -> {
                        append('\\')
                        append(ch)
                    }
                    else -> append(ch)
                }
            }
        }.lowercase()
        // Surrounding wildcards make it a contains match.
        return "%$escaped%"
    }

    private fun isPlus(c: Char) = c == '+' || c == '＋'
    private fun isMinus(c: Char) = c == '-' || c == '－' || c == '−'
}
