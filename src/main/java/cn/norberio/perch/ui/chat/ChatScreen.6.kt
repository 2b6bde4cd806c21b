package cn.norberio.perch.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.theme.ArkColors
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans

/**
 * These helpers only read and write the state's value. A write goes through MutableState, so
 * composables that read it recompose.
 */
private fun readBubbleFlag(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeBubbleFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readBubbleIndex(index: MutableState<Int>): Int = index.value
private fun writeBubbleIndex(index: MutableState<Int>, value: Int) {
    index.value = value
}

/**
 * Selection is keyed by the message id, not by the message object or its index.
 */
private fun selectBubbleMessage(select: (String) -> Unit, message: UiMessage) {
    select(message.id)
}

@Composable
private fun bubbleTextContent(
    streaming: String,
    colors: ArkColors,
    message: UiMessage,
    selected: Boolean,
) {
    // Pending messages get a 10.dp start inset, while all others sit flush at 0.dp. A selected
    // bubble draws its text in ink2 instead of ink, so the selection shows without changing the
    // background.
    Text(
        text = streamingAnnotated(streaming, colors.run),
        modifier = Modifier.padding(start = if (message.isPending) 10.dp else 0.dp),
        style = TextStyle(
            color = if (selected) colors.ink2 else colors.ink,
            fontSize = 14.5.sp,
            fontFamily = perchSans,
            lineHeight = 24.sp,
        ),
    )
}

/**
 * A full-width clickable row. The padding is applied after clickable, so it sits inside the tap
 * area and the whole padded row responds to touch.
 */
@Composable
private fun MenuAction(
    text: String,
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    val c = ArkTheme.colors
    Box(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            text,
            // An unspecified color falls back to the theme's ink color.
            color = if (color == Color.Unspecified) c.ink else color,
            style = TextStyle(fontSize = 13.sp, fontFamily = perchSans, letterSpacing = 0.08.em),
        )
    }
}
