package cn.norberio.perch.data

/**
 * A keyword-triggered lore entry. Position is free text, so any value but "suffix" lands in the
 * prefix. Constant status comes solely from isIpConstraint, and a null operatorId makes the entry
 * global.
 */
data class LoreEntry(
    val id: String,
    val title: String,
    val keywords: List<String>,
    val content: String,
    val position: String,
    val priority: Int,
    val enabled: Boolean,
    val preventRecursion: Boolean,
    val isIpConstraint: Boolean,
    val operatorId: String? = null,
) {
    /** Anything other than "suffix" counts as prefix. */
    val goesToPrefix: Boolean get() = position != "suffix"
    /** IP-constraint entries are treated as constant. */
    val isConstant: Boolean get() = isIpConstraint
    /** An entry without an owning operator is global. */
    val isGlobal: Boolean get() = operatorId == null
}
