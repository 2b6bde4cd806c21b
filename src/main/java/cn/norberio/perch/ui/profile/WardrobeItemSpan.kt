/*
 * Adapts a per-item span function to the index-based form by looking up items[i] and passing the
 * span scope through unchanged.
 */
package cn.norberio.perch.ui.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class WardrobeItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        val item = items[i]
        return span(scope, item)
    }
}
