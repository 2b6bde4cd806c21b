/*
 * Renders one search-history entry as a lazy-list row: the entry text, a trailing text action and
 * a divider beneath it. The entry is looked up by index in items. Tapping anywhere on the row
 * passes the string to onApply, while the action passes the same string to onDelete.
 */
package cn.norberio.perch.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.theme.ArkTheme

class HistoryContentItem(
    private val items: List<String>,
    private val onApply: (String) -> Unit,
    private val onDelete: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws, so the lazy list's item count
        // has to match items.size.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onApply(item) }
                .padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            ArkTextAction(
                text = "删除",
                onClick = { onDelete(item) },
                color = ArkTheme.colors.ink3,
            )
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
            modifier = Modifier.padding(end = 16.dp),
        )
    }
}
