/*
 * Renders a themed text input with an optional label, placeholder, trailing icon and supporting
 * text, built on BasicTextField inside a bordered panel. The caller owns the text: value flows in,
 * each edit goes out through onValueChange, and the field shows the new text only once the caller
 * passes it back. A shared interaction source links the inner field to the panel so focus can
 * drive the border color.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkRectShape
import cn.norberio.perch.ui.theme.perchMono
import cn.norberio.perch.ui.theme.perchSans
import cn.norberio.perch.ui.theme.userBubbleShape

/**
 * maxLines is honoured only when singleLine is false; a non-null focusRequester is attached so
 * callers can move focus to this field from code.
 */
@Composable
fun ArkTextField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, placeholder: String = "", singleLine: Boolean = true, isError: Boolean = false, readOnly: Boolean = false, supportingText: String? = null, maxLines: Int = 4, flat: Boolean = false, monospace: Boolean = false, keyboardOptions: KeyboardOptions = KeyboardOptions.Default, enabled: Boolean = true, visualTransformation: VisualTransformation = VisualTransformation.None, focusRequester: FocusRequester? = null, keyboardActions: androidx.compose.foundation.text.KeyboardActions = androidx.compose.foundation.text.KeyboardActions.Default, trailingIcon: (@Composable () -> Unit)? = null) {
    val colors = ArkTheme.colors
    // Remembered so the same source survives recomposition; a fresh one each time would reset the
    // collected focus state.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Error wins over focus: a focused field with isError true still draws the danger border, and
    // an unfocused valid one gets the hairline color.
    val border = when {
        isError -> colors.danger
        focused -> colors.primaryLine
        else -> colors.hair
    }
    Column(modifier = modifier) {
        // A label of only spaces counts as blank, so both the label and its 5 dp gap are left out.
        if (label.isNotBlank()) {
            Text(label, color = if (isError) colors.danger else colors.ink3, style = TextStyle(fontFamily = perchSans, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = .16.em))
            Spacer(Modifier.height(5.dp))
        }
        // flat swaps the notched bubble shape for a plain rectangle; a disabled field uses the
        // surface3 fill, and the 42 dp minimum keeps short content from shrinking the panel.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 42.dp).arkPanel(if (flat) arkRectShape else userBubbleShape(ArkDimens.notchSm), if (enabled) colors.surface2 else colors.surface3, border, ArkDimens.hairline),
        ) {
            // Multi-line fields align to the top so the trailing icon stays level with the first
            // line as the text grows.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top) {
                // Weight gives the text all the row width the trailing icon does not take.
                Box(Modifier.weight(1f)) {
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
                        enabled = enabled,
                        readOnly = readOnly,
                        textStyle = TextStyle(color = colors.ink, fontSize = 13.sp, fontFamily = if (monospace) perchMono else perchSans, lineHeight = 20.sp),
                        keyboardOptions = keyboardOptions,
                        keyboardActions = keyboardActions,
                        singleLine = singleLine,
                        maxLines = if (singleLine) 1 else maxLines,
                        visualTransformation = visualTransformation,
                        interactionSource = source,
                        cursorBrush = SolidColor(colors.primary),
                        decorationBox = { inner ->
                            Box {
                                // The placeholder appears only while value is empty, in the same
                                // Box under the editable text, and is cut to one line with an
                                // ellipsis even in multi-line mode.
                                if (value.isEmpty() && placeholder.isNotEmpty()) Text(placeholder, color = colors.ink3, style = TextStyle(fontFamily = perchSans, fontSize = 13.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The decoration box must call inner, since it draws the editable
                                // text itself.
                                inner()
                            }
                        },
                    )
                }
                // The 8 dp gap is added only when an icon is present.
                if (trailingIcon != null) { Spacer(Modifier.width(8.dp)); trailingIcon() }
            }
        }
        // Null supporting text drops the gap too, but an empty string still adds the 5 dp spacer.
        supportingText?.let { Spacer(Modifier.height(5.dp)); Text(it, color = if (isError) colors.danger else colors.ink3, style = TextStyle(fontFamily = perchSans, fontSize = 10.sp, lineHeight = 15.sp)) }
    }
}
