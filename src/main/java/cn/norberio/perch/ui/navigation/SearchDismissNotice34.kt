package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel

/**
 * Same forwarding as SearchDismissNotice; both call the same view model dismiss handler.
 */
private class SearchDismissNotice34(
    private val viewModel: SearchViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onDismissNotice()
    }
}
