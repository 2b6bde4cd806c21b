package cn.norberio.perch.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.PerchSans
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.userBubbleShape
import java.time.LocalDateTime

/**
 * Dialog for editing the in-story time. It only reports the trimmed text through onSave; whether
 * the value is used is decided by the caller, and usesCustomTime only changes the tip shown.
 */
@Composable
private fun TimeDialog(
    initial: String,
    usesCustomTime: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded from initial once; a later change to initial does not reset the text while the dialog
    // stays composed.
    var input by remember { mutableStateOf(initial) }
    val c = ArkTheme.colors

    ArkDialog(
        title = "自设时间（剧情时间）",
        num = "DLG · 04 / TIME",
        confirmLabel = "保存",
        confirmSub = "COMMIT",
        onDismiss = onDismiss,
        onConfirm = { onSave(input.trim()) },
    ) {
        val tip = if (usesCustomTime) {
            "这是剧情内的当前时间，可写任意描述（如「深夜」「雨季」）。保存后仅对下一轮生效，收到回复后自动清空；留空表示由模型依据剧情推断。"
        } else {
            "当前为「系统时间」模式：提示词会带上现实日期与时刻，此值不会生效。如需按剧情推进时间，请先在档案页切换为「自设时间」。"
        }
        Text(
            tip,
            color = c.ink2,
            style = TextStyle(fontFamily = PerchSans, fontSize = 11.sp, lineHeight = 17.sp),
        )
        Spacer(Modifier.height(12.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .arkPanel(userBubbleShape(ArkDimens.notchSm), c.surface2, c.hair, ArkDimens.hairline),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                textStyle = TextStyle(color = c.ink, fontSize = 13.sp, fontFamily = PerchSans),
                singleLine = true,
                cursorBrush = SolidColor(c.primary),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn under the inner field and is shown only while
                        // the raw input is empty, so a single space hides it.
                        if (input.isEmpty()) {
                            Text(
                                "时间描述（可留空）· 例如 深夜 / 雨季",
                                color = c.ink3,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = TextStyle(fontFamily = PerchSans, fontSize = 13.sp),
                            )
                        }
                        inner()
                    }
                },
            )
        }
        Spacer(Modifier.height(6.dp))
        // Fills in the device's local date and time, formatted with TIME_FORMATTER, and replaces
        // anything already typed.
        ArkTextAction("填入当前时间", onClick = {
            input = LocalDateTime.now().format(TIME_FORMATTER)
        })
    }
}
