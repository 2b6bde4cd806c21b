package cn.norberio.perch.ui.docs

/** A single bullet or ordered-list item, with its nesting level. */
data class ListItem(val level: Int, val text: String)
