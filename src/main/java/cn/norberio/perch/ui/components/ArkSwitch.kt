package cn.norberio.perch.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkFill
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkRectShape

/**
 * 方形 HUD 开关，36×20dp：开启时 primary 底 + 右侧滑块，关闭时透明底 + 左侧滑块。
 * 启用时点击切换；禁用时不响应且整体用 ink3 / surface3。
 */
@Composable
fun ArkSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = ArkTheme.colors
    val thumbOffset by animateDpAsState(if (checked) 16.dp else 0.dp, label = "ark-switch-thumb")
    val track = when {
        !enabled -> colors.surface3
        checked -> colors.primaryDim
        else -> Color.Transparent
    }
    val thumb = when {
        !enabled -> colors.ink3
        checked -> colors.primary
        else -> colors.ink3
    }
    Box(
        modifier = modifier
            .size(width = 36.dp, height = 20.dp)
            .then(
                if (enabled) {
                    Modifier.clickable(role = Role.Switch) { onCheckedChange(!checked) }
                } else {
                    Modifier
                },
            )
            .arkPanel(
                shape = arkRectShape,
                fill = track,
                border = if (checked && enabled) colors.primaryLine else colors.hair,
                borderWidth = ArkDimens.hairline,
            )
            .padding(3.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .offset(x = thumbOffset)
                .size(14.dp)
                .arkFill(arkRectShape, thumb),
        )
    }
}
