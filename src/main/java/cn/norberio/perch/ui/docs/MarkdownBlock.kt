package cn.norberio.perch.ui.docs

/**
 * A single block of document content after parsing: [Heading], [Paragraph], [BulletList],
 * [OrderedList], [Quote], [Table] or [Divider].
 */
sealed interface MarkdownBlock {
    /**
     * Level comes from the parser; rendering decides how each level is styled.
     */
    data class Heading(val level: Int, val text: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock
    data class BulletList(val items: List<ListItem>) : MarkdownBlock
    data class OrderedList(val items: List<ListItem>) : MarkdownBlock
    data class Quote(val text: String) : MarkdownBlock
    /**
     * Each row is a list of cell strings; the parse rules decide whether rows match the header
     * width.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>) : MarkdownBlock

    data object Divider : MarkdownBlock
}
