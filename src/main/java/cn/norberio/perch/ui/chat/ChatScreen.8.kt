package cn.norberio.perch.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.perchMono
import cn.norberio.perch.ui.theme.perchSans

// Collapsible panel with the model's reasoning; tapping it toggles the expanded state.
@Composable
private fun ReasoningBox(reasoning: String, expanded: Boolean, streaming: Boolean, onToggle: () -> Unit) {
    val c = ArkTheme.colors
    Box(
        Modifier.fillMaxWidth().arkPanel(cardShape(ArkDimens.notchMd), c.surface2, c.hair, ArkDimens.hairline),
    ) {
        // The click target is the Column inside the panel, so the whole padded area (header and
        // body) toggles; the 10.dp padding is inside the ripple area.
        Column(Modifier.clickable { onToggle() }.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f pushes the expand/collapse label to the right edge of the row.
                Text(
                    if (streaming) "思考中…" else "思考", modifier = Modifier.weight(1f),
                    color = if (streaming) c.run else c.ink2,
                    style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = perchSans, letterSpacing = 0.08.em),
                )
                Text(
                    if (expanded) "收起" else "展开", color = c.ink3,
                    style = TextStyle(fontSize = 10.sp, fontFamily = perchSans, letterSpacing = 0.08.em),
                )
            }
            // The body shows only when expanded and the reasoning has non-whitespace text, so a
            // blank reasoning keeps the panel at the header row even while expanded.
            if (expanded && reasoning.isNotBlank()) {
                // The 4.dp gap exists only with the body, so the collapsed header keeps its
                // height.
                Spacer(Modifier.height(4.dp))
                Text(
                    reasoning,
                    style = TextStyle(color = c.ink2, fontSize = 11.sp, fontFamily = perchMono, lineHeight = 17.sp),
                )
            }
        }
    }
}
