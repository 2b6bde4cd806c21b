/*
 * Splits text into a flat list of blocks in one forward pass over its lines. Each branch of the
 * main loop consumes one or more lines and moves the shared index past them. Branch order settles
 * lines that could fit more than one kind: fences, headings, dividers, quotes, bullet lists,
 * ordered lists, tables, then paragraphs. A paragraph keeps collecting lines until a blank line,
 * or a line that startsBlock says would open another block.
 */
package cn.norberio.perch.ui.docs

/**
 * 内置文档用的精简 Markdown 解析器：把文本切成 [MarkdownBlock]。
 *
 * 支持标题（#）、段落、无序/有序列表（缩进两格为一级）、引用（>）、表格（| 分隔，第二行为分隔行）、
 * 分隔线（--- / *** / ___）与围栏代码（原样作为段落）。行内格式（粗体、代码、链接）留在文本里，由
 * [MarkdownContent] 渲染。
 */
object MarkdownParser {
    /**
     * One to six leading hashes give the level. The lazy middle group leaves out trailing spaces
     * and closing hashes, so "## Setup ##" becomes level 2 with text "Setup".
     */
    private val HEADING = Regex("^(#{1,6})\\s+(.*?)\\s*#*\\s*$")
    /**
     * The backreference requires the same character each time, so "- - -" and "***" qualify but
     * "-*-" does not. Because dividers are tested before bullets, "* * *" becomes a divider, not a
     * list item.
     */
    private val DIVIDER = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")
    private val BULLET = Regex("^(\\s*)[-*+]\\s+(.*)$")
    private val ORDERED = Regex("^(\\s*)\\d+[.)]\\s+(.*)$")
    /**
     * Each column needs at least three dashes, with optional alignment colons and outer pipes, for
     * example "|:---|---:|".
     */
    private val TABLE_SEPARATOR = Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$")

    fun parse(text: String): List<MarkdownBlock> {
        // CRLF is normalised first so that no line keeps a trailing carriage return.
        val lines = text.replace("\r\n", "\n").split('\n')
        val blocks = mutableListOf<MarkdownBlock>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                line.isBlank() -> i++
                line.trimStart().startsWith("```") -> {
                    // Fenced code has no block type of its own; its lines are kept verbatim.
                    val body = mutableListOf<String>()
                    i++
                    while (i < lines.size && !lines[i].trimStart().startsWith("```")) body += lines[i++]
                    // Skips the closing fence. If the fence never closes, i ends past the last
                    // line and the outer loop stops. A fence with nothing between its markers adds
                    // no block.
                    i++
                    if (body.isNotEmpty()) blocks += MarkdownBlock.Paragraph(body.joinToString("\n"))
                }
                HEADING.matches(line) -> {
                    val match = HEADING.find(line)!!
                    blocks += MarkdownBlock.Heading(match.groupValues[1].length, match.groupValues[2])
                    i++
                }
                DIVIDER.matches(line) -> {
                    blocks += MarkdownBlock.Divider
                    i++
                }
                line.trimStart().startsWith(">") -> {
                    val quoted = mutableListOf<String>()
                    while (i < lines.size && lines[i].trimStart().startsWith(">")) {
                        // Each line loses its '>' and surrounding spaces. Lines stay separate,
                        // joined by newlines.
                        quoted += lines[i++].trimStart().removePrefix(">").trim()
                    }
                    blocks += MarkdownBlock.Quote(quoted.joinToString("\n").trim())
                }
                BULLET.matches(line) -> {
                    val (items, next) = listItems(lines, i, BULLET)
                    blocks += MarkdownBlock.BulletList(items)
                    i = next
                }
                ORDERED.matches(line) -> {
                    val (items, next) = listItems(lines, i, ORDERED)
                    blocks += MarkdownBlock.OrderedList(items)
                    i = next
                }
                // A pipe line starts a table only when the following line is a separator. Header
                // and separator are consumed together, then rows continue while lines start with
                // '|'.
                line.trimStart().startsWith("|") && i + 1 < lines.size && TABLE_SEPARATOR.matches(lines[i + 1]) -> {
                    val header = cells(line)
                    i += 2
                    val rows = mutableListOf<List<String>>()
                    while (i < lines.size && lines[i].trimStart().startsWith("|")) rows += cells(lines[i++])
                    blocks += MarkdownBlock.Table(header, rows)
                }
                else -> {
                    val paragraph = mutableListOf<String>()
                    // The first line never fails startsBlock, since earlier branches took every
                    // line that would. A paragraph therefore holds at least one line, each trimmed
                    // and joined with "\n".
                    while (i < lines.size && lines[i].isNotBlank() && !startsBlock(lines, i)) paragraph += lines[i++].trim()
                    blocks += MarkdownBlock.Paragraph(paragraph.joinToString("\n"))
                }
            }
        }
        return blocks
    }

    /** 连续的同类列表行；缩进每两格加一级，续行并入上一项。 */
    private fun listItems(lines: List<String>, start: Int, marker: Regex): Pair<List<ListItem>, Int> {
        val items = mutableListOf<ListItem>()
        var i = start
        while (i < lines.size && lines[i].isNotBlank()) {
            val match = marker.find(lines[i])
            if (match != null) {
                // The indent length is halved, with a tab counted as four spaces. Two spaces give
                // level 1, three spaces also give level 1, and one tab gives level 2.
                items += ListItem(level = match.groupValues[1].replace("\t", "    ").length / 2, text = match.groupValues[2].trim())
            } else if (lines[i].startsWith(" ") && items.isNotEmpty()) {
                // An unmarked line joins the last item only if it begins with a space and an item
                // already exists. Any other unmarked line ends the list.
                items[items.lastIndex] = items.last().copy(text = items.last().text + "\n" + lines[i].trim())
            } else {
                break
            }
            i++
        }
        return items to i
    }

    /**
     * Outer pipes are removed before splitting, so "| a | b |" gives the cells "a" and "b".
     */
    private fun cells(line: String): List<String> =
        line.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

    /**
     * Repeats the block tests of parse's main loop, so a paragraph stops exactly where parse would
     * begin another block. A new block rule must be added in both places.
     */
    private fun startsBlock(lines: List<String>, i: Int): Boolean {
        val line = lines[i]
        return HEADING.matches(line) || DIVIDER.matches(line) || BULLET.matches(line) || ORDERED.matches(line) ||
            line.trimStart().startsWith(">") || line.trimStart().startsWith("```") ||
            (line.trimStart().startsWith("|") && i + 1 < lines.size && TABLE_SEPARATOR.matches(lines[i + 1]))
    }
}
