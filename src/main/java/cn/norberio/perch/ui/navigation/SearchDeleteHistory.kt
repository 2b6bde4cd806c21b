/*
 * Passes a history query to SearchViewModel's delete-history handler through a (String) -> Unit
 * callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel

private class SearchDeleteHistory(
    private val viewModel: SearchViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onDeleteHistory(query)
    }
}
