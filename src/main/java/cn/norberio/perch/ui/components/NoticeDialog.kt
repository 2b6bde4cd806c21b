/*
 * Shows a NoticeData notice in an ArkDialog with a scrolling body and a mute checkbox in the
 * footer. It keeps no state of its own: the checkbox shows muteChecked and reports taps through
 * onMuteChange, so the caller holds that flag and decides what onConfirm and onDismiss do with it.
 */
package cn.norberio.perch.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.network.NoticeData
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans

/** 软件公告浮窗，可选「下次更新前不再弹出」。 */
@Composable
fun NoticeDialog(
    data: NoticeData,
    muteChecked: Boolean,
    onMuteChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read here during composition, because the click lambda below runs outside composition and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    val colors = ArkTheme.colors
    // With dismissLabel null only the confirm button shows; a blank title falls back to a default.
    ArkDialog(
        title = data.title.ifBlank { "公告" },
        onDismiss = onDismiss,
        code = "NOTICE",
        confirmLabel = "确定",
        confirmSubLabel = "OK",
        onConfirm = onConfirm,
        dismissLabel = null,
        footerStart = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox only changes when the caller passes back a new muteChecked after
                // onMuteChange fires.
                ArkCheckbox(checked = muteChecked, onCheckedChange = onMuteChange)
                Text(
                    text = "下次更新前不再弹出",
                    color = colors.ink2,
                    style = TextStyle(fontSize = 11.sp, fontFamily = perchSans, letterSpacing = 0.02.em),
                )
            }
        },
    ) {
        // Capping the height at 280dp makes a long body scroll inside the dialog instead of
        // pushing the footer and buttons off screen.
        Column(
            modifier = Modifier
                .heightIn(max = 280.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = data.body,
                color = colors.ink2,
                style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 19.sp),
            )
            // Only an empty link hides the action; a link made only of spaces still shows it.
            if (data.link.isNotEmpty()) {
                ArkTextAction(
                    text = "查看详情",
                    onClick = {
                        runCatching {
                            // NEW_TASK lets a non-activity context start the activity, and
                            // runCatching swallows any exception from the start, so a link that no
                            // app can open does nothing.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(data.link))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    },
                )
            }
        }
    }
}
