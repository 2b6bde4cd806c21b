/*
 * Draws the search result row for the chat group at one lazy-list index, followed by an inset
 * divider. The class holds the list, highlight terms and callbacks so that its invoke can serve as
 * the item content. The click target depends on whether the group has an operator id.
 */
package cn.norberio.perch.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.norberio.perch.data.model.ChatGroupHit

// Renders one chat group result row followed by an inset divider.
class GroupItemContent(
    private val items: List<ChatGroupHit>,
    private val highlightTerms: List<String>,
    private val onOpenGroup: (String, String) -> Unit,
    private val queryText: String,
    private val onOpenChat: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[index]
        // Groups tied to an operator open the operator's results; others jump to the latest message.
        val onClick = {
            item.operatorId?.let { operatorId ->
                onOpenGroup(operatorId, queryText)
            } ?: onOpenChat(item.latest.conversationId, item.latest.messageId)
        }

        // The row only receives the chosen click action, never the two callbacks.
        GroupResultRow(
            group = item,
            highlightTerms = highlightTerms,
            onOpenResult = onClick
        )
        // The divider starts 72 dp in from the leading edge.
        HorizontalDivider(
            modifier = Modifier.padding(start = 72.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}
