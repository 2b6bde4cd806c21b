/*
 * Shows the app-update flow as one dialog, chosen by the stage in an UpdateUiState. UpdateDialogs
 * maps each stage to a title, a status code, button labels and body text. UpdateShell passes these
 * to ArkDialog and puts the body in a capped, scrollable column. BodyText styles each paragraph.
 * No state is held here: buttons only call the caller's callbacks, and the caller must change the
 * state for the dialog to move on.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.orchestration.UpdateStage
import cn.norberio.perch.orchestration.UpdateUiState
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans

/**
 * Picks one dialog per stage. CHECKING sends its dismiss button to onCancelCheck rather than
 * onDismiss, so closing that dialog also cancels the check. The other stages share onDismiss.
 */
@Composable
fun UpdateDialogs(
    state: UpdateUiState,
    currentVersion: String,
    onConfirmUpdate: () -> Unit,
    onInstall: () -> Unit,
    onCancelCheck: () -> Unit,
    onStopDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    // The visible flag is checked before the stage, so a hidden state draws nothing whatever its
    // stage.
    if (!state.visible) return
    when (state.stage) {
        // IDLE draws nothing even while visible.
        UpdateStage.IDLE -> Unit
        UpdateStage.CHECKING -> UpdateShell(
            title = "检查更新",
            code = "UPDATE · CHECKING",
            onDismiss = onCancelCheck,
            dismissLabel = "取消"
        ) {
            BodyText("正在查询 GitHub 最新版本")
        }
        UpdateStage.NO_UPDATE -> UpdateShell(
            title = "已是最新版本",
            code = "UPDATE · UP TO DATE",
            onDismiss = onDismiss,
            dismissLabel = "确定"
        ) {
            // Falls back to state.versionName when currentVersion is blank; for example,
            // currentVersion "" with versionName "1.2" shows v1.2.
            BodyText("当前版本 v${currentVersion.ifBlank { state.versionName }} 已是最新。")
        }
        UpdateStage.FAILED -> UpdateShell(
            title = "更新失败",
            code = "UPDATE · FAILED",
            onDismiss = onDismiss,
            dismissLabel = "关闭"
        ) {
            // The message is shown as given, so an empty message leaves an empty text line.
            BodyText(state.message)
        }
        UpdateStage.READY_TO_INSTALL -> UpdateShell(
            title = "更新已下载",
            code = "UPDATE · READY",
            onDismiss = onDismiss,
            dismissLabel = "关闭",
            confirmLabel = "安装",
            confirmSubLabel = "INSTALL",
            onConfirm = onInstall
        ) {
            BodyText("新版本 v${state.versionName} 已下载完成。")
            // The extra line appears only for a non-empty message and is drawn muted.
            if (state.message.isNotEmpty()) {
                BodyText(state.message, muted = true)
            }
        }
        // Here the dismiss button, labelled for background download, only calls onDismiss.
        // Stopping the download is a separate footer action wired to onStopDownload.
        UpdateStage.DOWNLOADING -> UpdateShell(
            title = "正在下载更新",
            code = "UPDATE · DOWNLOADING",
            onDismiss = onDismiss,
            dismissLabel = "后台下载",
            footerStart = {
                ArkTextAction(
                    text = "停止下载",
                    onClick = onStopDownload,
                    color = ArkTheme.colors.danger
                )
            }
        ) {
            BodyText("正在下载 v${state.versionName}")
            // A full-width 6dp track, with the filled bar drawn inside it as a fraction of that
            // width.
            Box(modifier = Modifier.fillMaxWidth().height(6.dp).background(ArkTheme.colors.surface3)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(state.progress.coerceIn(0f, 1f))
                        .height(6.dp)
                        .background(ArkTheme.colors.primary)
                )
            }
            BodyText(state.progressText, muted = true)
        }
        UpdateStage.FOUND -> UpdateShell(
            title = "发现新版本 v${state.versionName}",
            code = "UPDATE · FOUND",
            onDismiss = onDismiss,
            dismissLabel = "取消",
            confirmLabel = "立即更新",
            confirmSubLabel = "UPDATE",
            onConfirm = onConfirmUpdate
        ) {
            // Unlike NO_UPDATE, this uses currentVersion with no blank fallback, so a blank value
            // prints just "v".
            BodyText("当前版本：v$currentVersion")
            // Blank release notes are replaced by a default line suggesting the update.
            BodyText(state.notes.ifBlank { "建议更新到最新版本。" })
        }
    }
}

/**
 * Forwards every dialog parameter to ArkDialog unchanged. It wraps the body in a column capped at
 * 280dp with vertical scrolling, so long notes scroll inside the dialog instead of stretching it.
 * Body children are spaced 8dp apart.
 */
@Composable
private fun UpdateShell(
    title: String,
    code: String,
    onDismiss: () -> Unit,
    dismissLabel: String,
    confirmLabel: String? = null,
    confirmSubLabel: String? = null,
    onConfirm: (() -> Unit)? = null,
    footerStart: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    ArkDialog(
        title = title,
        onDismiss = onDismiss,
        code = code,
        confirmLabel = confirmLabel,
        confirmSubLabel = confirmSubLabel,
        onConfirm = onConfirm,
        dismissLabel = dismissLabel,
        footerStart = footerStart,
        content = {
            Column(
                modifier = Modifier
                    .heightIn(max = 280.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content
            )
        }
    )
}

/**
 * Muted text uses ink3 and normal text uses ink2. Both use a fixed 12sp size with 18sp line height
 * in perchSans.
 */
@Composable
private fun BodyText(text: String, muted: Boolean = false) {
    Text(
        text,
        color = if (muted) ArkTheme.colors.ink3 else ArkTheme.colors.ink2,
        style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp)
    )
}
