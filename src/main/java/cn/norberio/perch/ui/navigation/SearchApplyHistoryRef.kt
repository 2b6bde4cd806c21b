/*
 * Exposes the search view model's onApplyHistory as a String callback, bound to the instance
 * given.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchApplyHistoryRef(viewModel: SearchViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        SearchViewModel::class.java,
        "onApplyHistory",
        "onApplyHistory(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * The string is passed on unchanged to onApplyHistory.
     */
    override fun invoke(
        p1: String,
    ) {
        (receiver as SearchViewModel).onApplyHistory(p1)
    }
}
