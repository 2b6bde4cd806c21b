/*
 * Exposes SearchViewModel's notice-dismiss handler to the UI as a callback with no arguments.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel

internal class SearchDismissNotice(
    private val viewModel: SearchViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onDismissNotice()
    }
}
