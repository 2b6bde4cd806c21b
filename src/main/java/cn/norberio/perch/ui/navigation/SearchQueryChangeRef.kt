/*
 * Presents onQueryChange of a search view model as a String callback tied to that instance.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.search.SearchViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchQueryChangeRef(viewModel: SearchViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        SearchViewModel::class.java,
        "onQueryChange",
        "onQueryChange(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * Every invocation forwards one call, so each change passed in reaches the view model.
     */
    override fun invoke(
        p1: String,
    ) {
        (receiver as SearchViewModel).onQueryChange(p1)
    }
}
