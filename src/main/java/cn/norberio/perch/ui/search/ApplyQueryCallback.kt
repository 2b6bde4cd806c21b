package cn.norberio.perch.ui.search

// Applies a history query when its row is clicked.
internal class ApplyQueryCallback(private val onApply: (String) -> Unit, private val query: String) : () -> Unit {
    /**
     * Holds the query fixed when the callback is built, so the click applies that exact string.
     */
    override fun invoke() {
        onApply(query)
    }
}
