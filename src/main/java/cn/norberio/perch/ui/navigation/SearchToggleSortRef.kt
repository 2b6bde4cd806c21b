/*
 * Turns the search view model's onToggleSort into a no-argument callback bound to that instance.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchToggleSortRef(viewModel: SearchViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        SearchViewModel::class.java,
        "onToggleSort",
        "onToggleSort()V",
        0,
    ),
    () -> Any? {
    /**
     * Takes no input, and each call forwards exactly once.
     */
    override fun invoke() {
        (receiver as SearchViewModel).onToggleSort()
    }
}
