/*
 * Runs a two-step confirmation. The first dialog's confirm only moves a remembered step counter
 * forward. The second, danger-styled dialog's confirm calls onConfirmed. Dismissing at either step
 * calls onDismiss.
 */
package cn.norberio.perch.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans

/**
 * 二次确认提示框。
 *
 * 用法：第一次弹窗说明风险 → 继续 → 第二次确认 → 执行破坏性操作。
 */
@Composable
fun DoubleConfirmDialog(
    title: String,
    message: String,
    secondTitle: String = "再次确认",
    secondMessage: String,
    confirmLabel: String = "确认删除",
    onDismiss: () -> Unit,
    onConfirmed: () -> Unit,
) {
    // 1 = 第一步；2 = 第二步
    val step = remember { mutableStateOf(1) }
    val ac = ArkTheme.colors
    val messageStyle = TextStyle(
        fontSize = 12.sp,
        fontFamily = perchSans,
        letterSpacing = 0.02.em,
        lineHeight = 18.sp,
    )

    // Any step value other than 1 shows the second dialog. Nothing sets step back to 1, so a later
    // showing starts at step one only if this composable has left composition.
    if (step.value == 1) {
        // Confirming here only sets step to 2, which recomposes into the else branch. No caller
        // callback runs at this step.
        ArkDialog(
            title = title,
            onDismiss = onDismiss,
            code = "CONFIRM · 01 / 02",
            confirmLabel = "继续",
            confirmSubLabel = "NEXT",
            onConfirm = { step.value = 2 },
        ) {
            Text(text = message, color = ac.ink2, style = messageStyle)
        }
    } else {
        // onConfirmed is passed straight through, so only this second confirm carries out the
        // destructive action.
        ArkDialog(
            title = secondTitle,
            onDismiss = onDismiss,
            code = "CONFIRM · 02 / 02",
            confirmLabel = confirmLabel,
            confirmSubLabel = "CONFIRM",
            onConfirm = onConfirmed,
            danger = true,
        ) {
            Text(text = secondMessage, color = ac.ink2, style = messageStyle)
        }
    }
}
