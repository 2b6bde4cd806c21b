/*
 * Immutable portrait entry; path may be null.
 */
package cn.norberio.perch.data.model

data class PortraitItem(
    val id: String,
    val label: String,
    val path: String?,
    val description: String,
    val source: String,
) {
    /**
     * Exact, case-sensitive match on source.
     */
    val isBuiltin: Boolean get() = source == "builtin"
}
