/*
 * Binds onDeleteHistory on a search view model into a one-argument String callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchDeleteHistoryRef(viewModel: SearchViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        SearchViewModel::class.java,
        "onDeleteHistory",
        "onDeleteHistory(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * The argument reaches onDeleteHistory with no checks here.
     */
    override fun invoke(
        p1: String,
    ) {
        (receiver as SearchViewModel).onDeleteHistory(p1)
    }
}
