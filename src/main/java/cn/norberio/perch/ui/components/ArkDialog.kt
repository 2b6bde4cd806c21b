/*
 * Renders a modal dialog as one column inside a Compose Dialog window: a header strip, a body with
 * the title and the caller's content, and a footer of actions. Both the window's dismiss request
 * and the cancel button call the same onDismiss, so closing is handled in one place. The
 * composable keeps no state of its own, so the caller decides when it shows and whether confirm is
 * enabled.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.window.Dialog
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkScanline
import cn.norberio.perch.ui.theme.dialogShape
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans

/**
 * ArkDialog — signature modal:
 *  - dialog shape + `arkPanel` surface with a hairline border
 *  - perch-header strip (surface-2 + scanlines) with the uppercase `code`
 *    + a right-aligned `ESC` hint
 *  - perch-sans bold title; body in the content slot
 *  - footer with an optional cancel button and a confirm button
 *
 * [footerStart] renders leading actions at the footer's start edge (before
 * the cancel/confirm pair).
 */
@Composable
fun ArkDialog(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    code: String = "DLG",
    confirmLabel: String? = null,
    /** 确认按钮辅助说明线（如全部都要层数统计），仅确认钮使用。 */
    confirmSubLabel: String? = null,
    onConfirm: (() -> Unit)? = null,
    dismissLabel: String? = "取消",
    danger: Boolean = false,
    confirmEnabled: Boolean = true,
    footerStart: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Theme colors are read once here and reused by every surface and text below.
    val c = ArkTheme.colors
    Dialog(onDismissRequest = onDismiss) {
        // The caller's modifier comes first in the chain, ahead of the full-width and panel
        // styling.
        Column(
            modifier
                .fillMaxWidth()
                .arkPanel(dialogShape(), c.surface, c.hairStrong, ArkDimens.hairline)
        ) {
            // dlg-hd strip
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(c.surface2)
                    .arkScanline(c.scan)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight takes all the width left after the ESC hint, pushing that hint to the
                // end. maxLines keeps a long code on one line, so the strip's height stays fixed;
                // for example, code "dlg" shows as "DLG".
                Text(
                    code.uppercase(),
                    style = TextStyle(fontFamily = perchData, fontSize = 8.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.em),
                    color = c.primary,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Only a visual hint; no key handling is wired here.
                Text(
                    "ESC",
                    style = TextStyle(fontFamily = perchData, fontSize = 8.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.em),
                    color = c.ink3,
                )
            }
            // dlg-body
            Column(Modifier.padding(16.dp)) {
                Text(
                    title,
                    style = TextStyle(fontFamily = perchSans, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.05.em),
                    color = c.ink,
                )
                // Fixed 10dp gap between the title and the caller's content.
                Spacer(Modifier.height(10.dp))
                // The content runs in this body Column's scope, so its children stack vertically
                // under the title.
                content()
            }
            // dlg-foot
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Nothing is drawn here when footerStart is null.
                footerStart?.invoke()
                // The weighted spacer pushes the button group to the end edge even when no leading
                // actions exist.
                Spacer(Modifier.weight(1f))
                // Top alignment lines up the buttons' top edges when a confirm sub-label makes one
                // button taller.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A null dismissLabel hides only the cancel button; the dialog can still be
                    // dismissed through onDismissRequest.
                    if (dismissLabel != null) ArkButton(dismissLabel, onDismiss, primary = false)
                    // Confirm needs both a label and a callback; danger, confirmEnabled and
                    // confirmSubLabel affect only this button.
                    if (confirmLabel != null && onConfirm != null) {
                        ArkButton(confirmLabel, onConfirm, enabled = confirmEnabled, danger = danger, subLabel = confirmSubLabel)
                    }
                }
            }
        }
    }
}
