package cn.norberio.perch.ui.chat

import androidx.compose.runtime.Composable
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.components.ArkTopBarAvatar

// Top bar of the chat screen with back, avatar and archive actions.
@Composable
private fun ChatTopBar(
    state: ChatUiState,
    onBack: () -> Unit,
    onArchive: () -> Unit,
) {
    // A blank operator name falls back to "对话" in the title.
    ArkTopBar(
        text = state.operatorName.ifBlank { "对话" },
        subtitle = if (state.mood.isBlank() && state.statusText.isBlank()) {
            // The mode label appears only when mood and status are both blank; if just one is set,
            // the other shows as "未知" instead, e.g. "开心|未知".
            if (state.isMockMode) "本地模拟 · 未配置 API" else "API 模式"
        } else {
            "${state.mood.ifBlank { "未知" }}|${state.statusText.ifBlank { "未知" }}"
        },
        compact = false,
        navigationIcon = {
            ArkIconButton(text = "返回", onClick = onBack)
        },
        actions = {
            // The avatar is only clickable when there is an operator to open.
            ArkTopBarAvatar(
                text = state.operatorName.ifBlank { "?" },
                imagePath = state.operatorAvatar,
                onClick = onArchive.takeIf { state.operatorId != null },
            )
        },
        trailing = {
            if (state.operatorId != null) {
                // The archive button is hidden without an operator id, matching the avatar, which
                // gets a null click handler in that case.
                ArkIconButton(text = "档案", onClick = onArchive)
            }
        },
    )
}
