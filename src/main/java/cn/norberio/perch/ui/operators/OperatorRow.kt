package cn.norberio.perch.ui.operators

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.model.OperatorSummary
import cn.norberio.perch.ui.components.OperatorAvatar
import cn.norberio.perch.ui.components.factionLogo
import cn.norberio.perch.ui.components.operatorClassIcon
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans

/**
 * 干员列表的一行：头像、名称、职业与阵营（有图标时显示图标，否则只显示文字）。
 * 整行可点，点击以干员 id 回调。
 */
@Composable
fun OperatorRow(
    summary: OperatorSummary,
    onClick: (String) -> Unit,
) {
    val colors = ArkTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ArkDimens.rowMin)
            .clickable { onClick(summary.id) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OperatorAvatar(
            name = summary.nameCn,
            avatarPath = summary.avatarPath,
            size = 44.dp,
            shape = cardShape(ArkDimens.notchSm),
        )
        Column(Modifier.weight(1f)) {
            Text(
                summary.nameCn,
                style = TextStyle(fontFamily = perchSans, fontWeight = FontWeight.Bold, fontSize = 15.sp),
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // 自定义干员没有职业/阵营时只显示「自定义」。
            val meta = listOf(summary.operatorClass, summary.faction).filter { it.isNotBlank() }
                .ifEmpty { if (summary.isCustom) listOf("自定义") else emptyList() }
            if (meta.isNotEmpty()) {
                Text(
                    meta.joinToString(" · "),
                    style = TextStyle(fontFamily = perchData, fontSize = 11.sp, letterSpacing = 0.08.em),
                    color = colors.ink3,
                    maxLines = 1,
                )
            }
        }
        operatorClassIcon(summary.operatorClass)?.let { icon ->
            Image(
                painter = painterResource(icon),
                contentDescription = summary.operatorClass,
                modifier = Modifier.size(22.dp),
                colorFilter = ColorFilter.tint(colors.ink2),
            )
        }
        factionLogo(summary.faction)?.let { logo ->
            Image(
                painter = painterResource(logo),
                contentDescription = summary.faction,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
