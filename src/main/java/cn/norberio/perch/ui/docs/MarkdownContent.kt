/*
 * Turns parsed Markdown blocks into themed Compose UI inside one lazy, text-selectable list. Each
 * block kind has its own layout: headings sized by level, lists with bullets or per-level numbers,
 * a quote marked by a side bar, a bordered table, and a hairline divider. All block text passes
 * through inlineText, which finds bold, code and link markup with one regex and builds an
 * AnnotatedString. A link first tries the document catalog, then counts as a web URL if it is one,
 * and otherwise becomes plain label text.
 */
package cn.norberio.perch.ui.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchMono
import cn.norberio.perch.ui.theme.perchSans

/**
 * 渲染 [MarkdownParser] 的结果。行内支持 `**粗体**`、`` `代码` `` 与 `[文字](目标)`：
 * 目标能对上 [DocCatalog] 的文档时点击调用 [onOpenDoc]，http(s) 链接交给系统打开。
 */
@Composable
fun MarkdownContent(
    blocks: List<MarkdownBlock>,
    onOpenDoc: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ArkTheme.colors
    // Built once per composition from theme colours and passed to every inlineText call, so links
    // and inline code look the same in all block kinds.
    val inline = InlineStyles(colors.primary, colors.surface3)
    // Wrapping the whole list lets text be selected across blocks rather than only within one.
    SelectionContainer(modifier) {
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Blocks have no key, so items are identified by position. Heading levels 1 and 2 get
            // larger sizes and 8dp top padding, while levels 3 to 6 all share 15sp and 2dp.
            itemsIndexed(blocks) { _, block ->
                when (block) {
                    is MarkdownBlock.Heading -> Text(
                        text = inlineText(block.text, inline, onOpenDoc),
                        color = colors.ink,
                        modifier = Modifier.padding(top = if (block.level <= 2) 8.dp else 2.dp),
                        style = TextStyle(
                            fontFamily = perchSans,
                            fontWeight = FontWeight.Bold,
                            fontSize = when (block.level) { 1 -> 20.sp; 2 -> 17.sp; else -> 15.sp },
                            lineHeight = when (block.level) { 1 -> 28.sp; 2 -> 24.sp; else -> 21.sp },
                        ),
                    )
                    is MarkdownBlock.Paragraph -> BodyText(inlineText(block.text, inline, onOpenDoc))
                    is MarkdownBlock.BulletList -> ListBlock(block.items, ordered = false, inline, onOpenDoc)
                    is MarkdownBlock.OrderedList -> ListBlock(block.items, ordered = true, inline, onOpenDoc)
                    is MarkdownBlock.Quote -> Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Min).background(colors.surface2),
                    ) {
                        // The row's IntrinsicSize.Min height lets this 2dp bar stretch to the full
                        // height of the quoted text beside it.
                        Box(Modifier.width(2.dp).fillMaxHeight().background(colors.primaryLine))
                        Box(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                            BodyText(inlineText(block.text, inline, onOpenDoc), color = colors.ink2)
                        }
                    }
                    is MarkdownBlock.Table -> TableBlock(block, inline, onOpenDoc)
                    // Divider is matched by equality rather than by type, since it carries no
                    // data.
                    MarkdownBlock.Divider -> Box(Modifier.fillMaxWidth().height(ArkDimens.hairline).background(colors.hair))
                }
            }
        }
    }
}

/**
 * Shared body style of 13sp on a 21sp line. The weight is normal unless bold is set, which only
 * table header cells do.
 */
@Composable
private fun BodyText(text: AnnotatedString, color: Color = ArkTheme.colors.ink2, bold: Boolean = false) {
    Text(
        text = text,
        color = color,
        style = TextStyle(
            fontFamily = perchSans,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontSize = 13.sp,
            lineHeight = 21.sp,
        ),
    )
}

@Composable
private fun ListBlock(items: List<ListItem>, ordered: Boolean, inline: InlineStyles, onOpenDoc: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Ordered items are numbered per nesting level, restarting when a shallower item appears.
        val counters = IntArray(16)
        items.forEach { item ->
            val level = item.level.coerceIn(0, counters.lastIndex)
            // Items at levels 0, 1, 1, 0, 1 number as 1, 1, 2, 2, 1, because the second level-0
            // item zeroes the level-1 counter.
            counters[level]++
            for (deeper in level + 1..counters.lastIndex) counters[deeper] = 0
            Row(Modifier.padding(start = (level * 16).dp)) {
                Text(
                    text = if (ordered) "${counters[level]}." else if (level == 0) "•" else "◦",
                    color = ArkTheme.colors.primary,
                    modifier = Modifier.width(22.dp),
                    style = TextStyle(fontFamily = perchSans, fontSize = 13.sp, lineHeight = 21.sp),
                )
                BodyText(inlineText(item.text, inline, onOpenDoc))
            }
        }
    }
}

@Composable
private fun TableBlock(table: MarkdownBlock.Table, inline: InlineStyles, onOpenDoc: (String) -> Unit) {
    val colors = ArkTheme.colors
    // The column count is the widest of the header and all rows, so ragged rows are padded with
    // empty cells instead of losing columns.
    val width = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
    Column(Modifier.fillMaxWidth().border(ArkDimens.hairline, colors.hair)) {
        (listOf(table.header) + table.rows).forEachIndexed { index, row ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .background(if (index == 0) colors.surface2 else Color.Transparent),
            ) {
                for (column in 0 until width) {
                    Box(Modifier.weight(1f).fillMaxHeight().border(0.5.dp, colors.hair).padding(6.dp)) {
                        // Cells missing from a short row render as empty text. Only row 0, the
                        // header, is bold and drawn on the tinted background.
                        BodyText(inlineText(row.getOrElse(column) { "" }, inline, onOpenDoc), bold = index == 0)
                    }
                }
            }
        }
    }
}

/**
 * Colours for the two inline styles that depend on the theme.
 */
private data class InlineStyles(val link: Color, val codeBackground: Color)

/**
 * The alternatives are tried in order: group 1 is bold text, group 2 is code, and groups 3 and 4
 * are a link's label and target. A target cannot contain whitespace or ')'. Bold is lazy, so
 * "**a** and **b**" yields two separate bold runs.
 */
private val INLINE = Regex("""\*\*(.+?)\*\*|`([^`]+)`|\[([^\]]+)]\(([^)\s]+)\)""")

/** 行内格式转成带样式与链接的文本；无法识别的标记原样保留。 */
private fun inlineText(text: String, styles: InlineStyles, onOpenDoc: (String) -> Unit): AnnotatedString =
    buildAnnotatedString {
        var last = 0
        /**
         * Text between matches is copied verbatim, so markup that fits no alternative, such as a
         * lone '*', stays as written.
         */
        for (match in INLINE.findAll(text)) {
            append(text.substring(last, match.range.first))
            // Groups that took no part in the match come back empty, so emptiness shows which
            // alternative matched. Bold and code each need at least one character, so a non-empty
            // group means that alternative matched.
            val (bold, code, label, target) = match.destructured
            when {
                bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
                code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = perchMono, background = styles.codeBackground)) { append(code) }
                else -> {
                    val linkStyle = TextLinkStyles(SpanStyle(color = styles.link, textDecoration = TextDecoration.Underline))
                    // The catalog lookup first tries the target's last path segment with any '#'
                    // fragment removed, so "docs/setup.md#keys" tries "setup.md". If that finds
                    // nothing, it tries the label.
                    val docId = DocCatalog.docIdForReference(target.substringAfterLast('/').substringBefore('#'))
                        ?: DocCatalog.docIdForReference(label)
                    when {
                        // The handler calls onOpenDoc with the resolved id; the tag string only
                        // labels the annotation.
                        docId != null -> withLink(
                            LinkAnnotation.Clickable("doc:$docId", linkStyle) { onOpenDoc(docId) },
                        ) { append(label) }
                        // Only absolute http and https targets become URL links. Any other target
                        // without a catalog match shows its label as plain, unstyled text.
                        target.startsWith("https://") || target.startsWith("http://") ->
                            withLink(LinkAnnotation.Url(target, linkStyle)) { append(label) }
                        else -> append(label)
                    }
                }
            }
            // range.last is inclusive, hence the +1 to resume just after the match.
            last = match.range.last + 1
        }
        /**
         * Appends the text after the last match, or the whole string when nothing matched.
         */
        append(text.substring(last))
    }
