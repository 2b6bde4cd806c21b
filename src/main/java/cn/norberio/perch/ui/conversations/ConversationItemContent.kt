/*
 * Renders the conversation row at a given list index, followed by an inset divider. All rows share
 * openRowIdState, which holds the id of the one row whose swipe actions show as open, or null if
 * none.
 */
package cn.norberio.perch.ui.conversations

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.norberio.perch.data.model.ConversationSummary
import cn.norberio.perch.ui.theme.ArkTheme

class ConversationItemContent(
    private val items: List<ConversationSummary>,
    private val onConversationClick: (String) -> Unit,
    private val onTogglePin: (String, Boolean) -> Unit,
    private val onHide: (String) -> Unit,
    private val openRowIdState: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        // A row counts as open only while the shared id equals its own, so opening another row
        // makes this one report closed.
        val isOpen = openRowIdState.value == conversation.id
        SwipeConversationRow(
            conversation = conversation,
            open = isOpen,
            onOpenChange = { shouldOpen ->
                openRowIdState.value = if (shouldOpen) conversation.id else null
            },
            onClick = { onConversationClick(conversation.id) },
            onPin = { onTogglePin(conversation.id, !conversation.pinned) },
            onHide = { onHide(conversation.id) }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 72.dp),
            color = ArkTheme.colors.hair
        )
    }
}
