/*
 * Draws the operator result row at one lazy-list index with a divider under it. Clicking the row
 * passes that operator's id to onOpenOperator.
 */
package cn.norberio.perch.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.norberio.perch.data.model.OperatorHit

// Renders one operator result row followed by an inset divider.
class OperatorItemContent(
    private val items: List<OperatorHit>,
    private val onOpenOperator: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[index]
        // Binds this row's id into a no-argument click action for the row.
        val onClick = { onOpenOperator(item.id) }

        OperatorResultRow(
            operator = item,
            onOpenOperator = onClick
        )
        // Uses the same 72 dp start inset and outline color as the chat group rows.
        HorizontalDivider(
            modifier = Modifier.padding(start = 72.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}
