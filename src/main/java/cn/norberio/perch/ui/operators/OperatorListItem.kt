/*
 * Draws one operator list entry: the row for the item at the given index, followed by a divider
 * inset from the start and tinted with the theme's hair color.
 */
package cn.norberio.perch.ui.operators

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.norberio.perch.data.model.OperatorSummary
import cn.norberio.perch.ui.theme.ArkTheme

@Composable
internal fun LazyItemScope.OperatorListItem(
    items: List<OperatorSummary>,
    index: Int,
    onOperatorClick: (String) -> Unit,
) {
    // Reads the list directly, so the index must be within its range.
    val summary = items[index]
    OperatorRow(summary, onOperatorClick)
    HorizontalDivider(
        modifier = Modifier.padding(start = 72.dp),
        color = ArkTheme.colors.hair,
    )
}
