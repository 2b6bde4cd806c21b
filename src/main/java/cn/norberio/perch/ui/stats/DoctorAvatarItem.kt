/*
 * Renders one selectable avatar tile in a lazy grid. The tile is a transparent notched panel
 * around a 64 dp avatar. When the tile's path equals the selected path, its border becomes 2 dp
 * wide and takes the primary color. Clicking the avatar reports the path through onPick.
 */
package cn.norberio.perch.ui.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.norberio.perch.ui.components.OperatorAvatar
import cn.norberio.perch.ui.theme.ArkColors
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape

@Composable
internal fun LazyGridItemScope.DoctorAvatarItem(
    index: Int,
    item: String,
    selected: String?,
    onPick: (String) -> Unit,
    colors: ArkColors,
) {
    // A null selection matches no item, so no tile is highlighted.
    val isSelected = item == selected
    val shape = cardShape(ArkDimens.notchMd)
    Box(
        modifier = Modifier.arkPanel(
            shape = shape,
            fill = Color.Transparent,
            border = if (isSelected) colors.primary else colors.hair,
            borderWidth = if (isSelected) 2.dp else ArkDimens.hairline,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The click handler is remembered per onPick and path pair, so recomposing with the same
        // inputs reuses one DoctorAvatarPickAction instead of allocating a new one.
        OperatorAvatar(
            name = "博士",
            avatarPath = item,
            size = 64.dp,
            shape = cardShape(ArkDimens.notchMd),
            onClick = remember(onPick, item) { DoctorAvatarPickAction(onPick, item) },
        )
    }
}
