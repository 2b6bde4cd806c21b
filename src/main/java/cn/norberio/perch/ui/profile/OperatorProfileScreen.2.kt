package cn.norberio.perch.ui.profile

import androidx.compose.runtime.Composable
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkTopBar

/**
 * Only the back action is placed in the bar.
 */
@Composable
private fun OperatorProfileTopBar(state: OperatorProfileUiState, onBack: () -> Unit) {
    // Blank (empty or whitespace-only) name falls back to the bare "档案" title, so no dangling " ·
    // " separator appears.
    ArkTopBar(
        title = if (state.nameCn.isBlank()) "档案" else "档案 · ${state.nameCn}",
        kicker = "OPERATOR PROFILE",
        actions = { ArkIconButton("返回", onBack) },
    )
}
