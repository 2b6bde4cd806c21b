package cn.norberio.perch.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.components.ArkButton
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans

/** 导航入口:表单回调经 [toFormActions] 接到 [ProviderEditorViewModel]。 */
@Composable
fun ProviderEditorScreen(viewModel: ProviderEditorViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val actions = remember(viewModel) { viewModel.toFormActions() }
    ProviderEditorScreen(
        state = state,
        actions = actions,
        onBack = onBack,
        onSave = viewModel::onSave,
        onDelete = viewModel::onDelete,
        onTestConnection = viewModel::onTestConnection,
        onDismissMessage = viewModel::onDismissMessage,
    )
}

/**
 * 服务商编辑页:[ProviderForm] 加上测试连接、保存与删除。[ProviderEditorUiState.finished] 变真
 * (保存或删除完成)时调用 [onBack] 返回列表。
 */
@Composable
fun ProviderEditorScreen(
    state: ProviderEditorUiState,
    actions: ProviderFormActions,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onTestConnection: () -> Unit,
    onDismissMessage: () -> Unit,
) {
    val colors = ArkTheme.colors
    var confirmDelete by remember { mutableStateOf(false) }
    LaunchedEffect(state.finished) {
        if (state.finished) onBack()
    }
    Scaffold(
        topBar = {
            ArkTopBar(
                title = if (state.isNew) "添加服务商" else "编辑服务商",
                subtitle = "PROVIDER",
                navigation = { ArkIconButton("返回", onBack) },
            )
        },
    ) { padding ->
        if (state.loading) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("正在读取…", color = colors.ink3, style = TextStyle(fontFamily = perchSans, fontSize = 12.sp))
            }
            return@Scaffold
        }
        val busy = state.saving || state.testing
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ProviderForm(state = state, actions = actions, enabled = !busy)
            state.message?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        it,
                        modifier = Modifier.weight(1f),
                        color = colors.ink2,
                        style = TextStyle(fontFamily = perchSans, fontSize = 12.sp, lineHeight = 18.sp),
                    )
                    ArkTextAction(text = "知道了", onClick = onDismissMessage)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ArkButton(
                    text = if (state.testing) "测试中…" else "测试连接",
                    onClick = onTestConnection,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    primary = false,
                )
                ArkButton(
                    text = if (state.saving) "保存中…" else "保存",
                    onClick = onSave,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                )
            }
            if (!state.isNew) {
                ArkButton(
                    text = "删除此服务商",
                    onClick = { confirmDelete = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    primary = false,
                    danger = true,
                )
            }
        }
    }

    if (confirmDelete) {
        ArkDialog(
            title = "删除服务商",
            onDismiss = { confirmDelete = false },
            confirmLabel = "删除",
            onConfirm = {
                confirmDelete = false
                onDelete()
            },
            danger = true,
        ) {
            Text(
                "删除后其加密保存的 API Key 一并清除，无法恢复。",
                color = colors.ink2,
                style = TextStyle(fontFamily = perchSans, fontSize = 13.sp),
            )
        }
    }
}
