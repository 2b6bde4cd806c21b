package cn.norberio.perch.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkFill
import cn.norberio.perch.ui.theme.arkRectShape
import cn.norberio.perch.ui.theme.perchData

/**
 * 加载占位：三个方块依次明灭 + 眉标文字，居中于父容器。
 */
@Composable
fun ArkLoader(
    modifier: Modifier = Modifier,
    label: String = "LOADING",
) {
    val colors = ArkTheme.colors
    val transition = rememberInfiniteTransition(label = "ark-loader")
    // 0..3 循环，整数部分决定当前点亮的方块。
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "ark-loader-phase",
    )
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                repeat(3) { i ->
                    Box(
                        Modifier
                            .size(8.dp)
                            .alpha(if (phase.toInt() == i) 1f else 0.3f)
                            .arkFill(arkRectShape, colors.primary),
                    )
                }
            }
            Text(
                label,
                style = TextStyle(
                    fontFamily = perchData,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 9.sp,
                    letterSpacing = 0.24.em,
                ),
                color = colors.ink3,
            )
        }
    }
}
