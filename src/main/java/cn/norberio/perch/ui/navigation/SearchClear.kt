/*
 * Exposes SearchViewModel's clear handler as a callback with no arguments.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel

private class SearchClear(
    private val viewModel: SearchViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onClear()
    }
}
