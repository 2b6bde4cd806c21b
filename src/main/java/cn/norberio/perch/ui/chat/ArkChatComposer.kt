/*
 * Renders a chat input bar: a text field beside a send/stop button, and below it a row of chips
 * for time, optional scene and dialogue modes, and pre-send. All state is hoisted. The caller
 * supplies the text, streaming flag, mode string and enable flags, and every user action goes back
 * out through a callback. ArkChatField keeps only its own focus state, which drives the border
 * color and a floating tag. ArkSendButton derives its colors and labels from isStreaming and
 * enabled. A private modifier draws the separator line along the bar's top edge.
 */
package cn.norberio.perch.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.components.ArkChip
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.agentBubbleShape
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans
import cn.norberio.perch.ui.theme.userBubbleShape

@Composable
fun ArkChatComposer(
    input: String,
    isStreaming: Boolean,
    canSend: Boolean,
    onInput: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    extraScene: Boolean,
    composerMode: String,
    canPreSend: Boolean,
    onOpenTime: () -> Unit,
    onSelectMode: (String) -> Unit,
    onPreSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ArkTheme.colors
    // Background comes before the hairline and padding, so the line sits on the outer top edge of
    // the filled area, and the padding insets only the children.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.bg)
            .arkTopHairline(colors.hair)
            .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 12.dp),
    ) {
        // Bottom alignment keeps the button level with the field's bottom edge as the field grows
        // to more lines.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) gives the field all the width left after the button, which is at least
            // 66dp wide, and the 8dp gap.
            ArkChatField(
                value = input,
                onValueChange = onInput,
                modifier = Modifier.weight(1f),
                placeholder = "对干员说点什么…",
            )
            // While streaming, the button stays enabled even when canSend is false, so a running
            // stream can always be stopped. For example, with isStreaming=true and canSend=false
            // the button is enabled and a click calls onStop.
            ArkSendButton(
                isStreaming = isStreaming,
                enabled = canSend || isStreaming,
                onClick = { if (isStreaming) onStop() else onSend() },
            )
        }
        Spacer(Modifier.height(9.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without extraScene, the two 0.9 weights split the row evenly. With it, the weights
            // sum to 3.9, so each mode chip gets 1.05/3.9, about 27%, of the width left after
            // spacers and gaps.
            ArkChip(
                text = "自设时间",
                onClick = onOpenTime,
                modifier = Modifier.weight(0.9f),
            )
            // spacedBy(4dp) also puts gaps around each Spacer. That gives 4+8+4 = 16dp between the
            // time chip and the scene chip, but only 4dp between the two mode chips.
            if (extraScene) {
                Spacer(Modifier.width(8.dp))
                ArkChip(
                    text = "场景",
                    selected = composerMode == "scene",
                    onClick = { onSelectMode("scene") },
                    modifier = Modifier.weight(1.05f),
                )
                ArkChip(
                    text = "对话",
                    selected = composerMode == "dialogue",
                    onClick = { onSelectMode("dialogue") },
                    modifier = Modifier.weight(1.05f),
                )
                Spacer(Modifier.width(8.dp))
            }
            // Pre-send is gated only by canPreSend, independent of canSend and isStreaming.
            ArkChip(
                text = "预发送",
                onClick = onPreSend,
                modifier = Modifier.weight(0.9f),
                enabled = canPreSend,
            )
        }
    }
}

@Composable
private fun ArkChatField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String,
) {
    val colors = ArkTheme.colors
    // The remembered source is shared with BasicTextField, so the focus state read here follows
    // the field and survives recomposition.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .arkPanel(userBubbleShape(), colors.surface2, if (focused) colors.primaryLine else colors.hair, ArkDimens.hairline)
                .padding(horizontal = 12.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 4,
                interactionSource = source,
                cursorBrush = SolidColor(colors.primary),
                textStyle = TextStyle(colors.ink, 14.sp, fontFamily = perchSans, lineHeight = 22.sp),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder shows only for empty text and is drawn before inner(),
                        // so the cursor still renders on top. It is clipped to one line with an
                        // ellipsis.
                        if (value.isEmpty()) Text(placeholder, color = colors.ink3, style = TextStyle(fontSize = 14.sp, fontFamily = perchSans, lineHeight = 22.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        inner()
                    }
                },
            )
        }
        // The tag is shifted 7dp above the field's top edge. Its colors.bg background matches the
        // composer's background and covers the border line where it overlaps.
        if (focused) {
            Text(
                text = "INPUT · 01",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 12.dp, y = (-7).dp)
                    .background(colors.bg)
                    .padding(horizontal = 5.dp),
                color = colors.primary,
                maxLines = 1,
                style = TextStyle(fontSize = 8.sp, fontWeight = FontWeight.SemiBold, fontFamily = perchData, letterSpacing = .2.em),
            )
        }
    }
}

@Composable
private fun ArkSendButton(isStreaming: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = ArkTheme.colors
    // isStreaming is checked first, so a streaming button uses the run colors even if enabled were
    // false. Otherwise enabled chooses between the primary and muted colors.
    val bg = when {
        isStreaming -> colors.run
        enabled -> colors.primary
        else -> colors.surface3
    }
    val content = when {
        isStreaming -> colors.runInk
        enabled -> colors.primaryInk
        else -> colors.ink3
    }
    Box(
        modifier = Modifier
            .widthIn(min = 66.dp)
            .heightIn(min = 44.dp)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .arkPanel(agentBubbleShape(), bg, Color.Unspecified)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(if (isStreaming) "停止" else "发送", color = content, maxLines = 1, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = perchSans, letterSpacing = .1.em))
            // The secondary label uses the same content color at 75% alpha to sit visually below
            // the main label.
            Text(if (isStreaming) "HALT" else "SEND", color = content.copy(alpha = .75f), maxLines = 1, style = TextStyle(fontSize = 8.sp, fontWeight = FontWeight.SemiBold, fontFamily = perchData, letterSpacing = .2.em))
        }
    }
}

// Draws a 1dp line in the given color along the top edge, over the content.
private fun Modifier.arkTopHairline(color: Color) = drawWithContent {
    // Content is drawn first, so the line is painted over the children. Its thickness is
    // ArkDimens.hairline converted to pixels.
    drawContent()
    drawRect(color, size = Size(size.width, ArkDimens.hairline.toPx()))
}
