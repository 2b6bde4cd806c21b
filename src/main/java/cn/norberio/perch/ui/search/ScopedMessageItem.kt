/*
 * Renders one message search hit as a list row. A lazy list calls an instance with an item index.
 * The row shows a role label and the formatted time above the message text, with the search terms
 * highlighted. Tapping the row hands its conversation and message ids to the supplied callback.
 */
package cn.norberio.perch.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.norberio.perch.data.model.MessageHit
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.util.formatMessageTime

/**
 * Holds the result list and callbacks so each row can be drawn from an index alone.
 */
internal class ScopedMessageItem(
    private val items: List<MessageHit>,
    private val onOpenChat: (String, String) -> Unit,
    private val highlightTerms: List<String>,
    private val roleLabel: (MessageHit) -> String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the list lookup throws.
        val hit = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenChat(hit.conversationId, hit.messageId) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = roleLabel(hit),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = formatMessageTime(hit.createdAt),
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = perchData),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = highlightMatches(hit.content, highlightTerms, MaterialTheme.colorScheme.primary),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // Placed after the Column, so the divider sits outside the clickable, padded area and
        // separates rows.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
