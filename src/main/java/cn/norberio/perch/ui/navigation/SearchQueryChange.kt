/*
 * Passes each query text change to SearchViewModel through a (String) -> Unit callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel

private class SearchQueryChange(
    private val viewModel: SearchViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onQueryChange(query)
    }
}
