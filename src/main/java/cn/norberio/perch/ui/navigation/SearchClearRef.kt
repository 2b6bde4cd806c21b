/*
 * Wraps onClear of one search view model as a no-argument callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchClearRef(viewModel: SearchViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        SearchViewModel::class.java,
        "onClear",
        "onClear()V",
        0,
    ),
    () -> Any? {
    /**
     * Casts the bound receiver and calls it; nothing else happens.
     */
    override fun invoke() {
        (receiver as SearchViewModel).onClear()
    }
}
