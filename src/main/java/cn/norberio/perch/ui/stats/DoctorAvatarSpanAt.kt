/*
 * Adapts a per-path span function to a lazy grid's index-based span callback, looking up each
 * index's path and evaluating span in the supplied scope.
 */
package cn.norberio.perch.ui.stats

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class DoctorAvatarSpanAt(
    private val span: LazyGridItemSpanScope.(item: String) -> GridItemSpan,
    private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return scope.span(items[index])
    }
}
