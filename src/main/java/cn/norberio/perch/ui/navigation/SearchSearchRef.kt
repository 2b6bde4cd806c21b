/*
 * Makes onSearch of a search view model callable as a zero-argument function value.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchSearchRef(viewModel: SearchViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        SearchViewModel::class.java,
        "onSearch",
        "onSearch()V",
        0,
    ),
    () -> Any? {
    /**
     * Runs onSearch directly each time it is invoked.
     */
    override fun invoke() {
        (receiver as SearchViewModel).onSearch()
    }
}
