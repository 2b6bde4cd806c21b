package cn.norberio.perch.ui.search

// Deletes a history query when its delete action is clicked.
internal class DeleteQueryCallback(
    private val onDelete: (String) -> Unit,
    private val query: String
) : () -> Unit {
    /**
     * Passes the stored query string to onDelete, so deletion works by value, not by position.
     */
    override fun invoke() {
        onDelete(query)
    }
}
