package cn.norberio.perch.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.ProviderConfig
import cn.norberio.perch.network.ProviderCatalog
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans

/** 导航入口:[onOpenEditor] 收到 id 打开编辑,收到 null 新增。 */
@Composable
fun ProviderListScreen(
    viewModel: ProviderListViewModel,
    onOpenEditor: (String?) -> Unit,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    ProviderListScreen(
        state = state,
        onBack = onBack,
        onOpen = { onOpenEditor(it) },
        onAdd = { onOpenEditor(null) },
        onMove = viewModel::onMoveProvider,
    )
}

/**
 * 服务商列表:按排序展示,聊天时从上往下选第一个可用的。行内「上移/下移」调整顺序,点行进入编辑。
 */
@Composable
fun ProviderListScreen(
    state: ProviderListUiState,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onAdd: () -> Unit,
    onMove: (from: Int, to: Int) -> Unit,
) {
    val colors = ArkTheme.colors
    Scaffold(
        topBar = {
            ArkTopBar(
                title = "模型服务商",
                subtitle = "PROVIDERS",
                navigation = { ArkIconButton("返回", onBack) },
                actions = { ArkIconButton("添加", onAdd) },
            )
        },
    ) { padding ->
        if (state.providers.isEmpty()) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "还没有服务商，点右上角「添加」。",
                    color = colors.ink3,
                    style = TextStyle(fontFamily = perchSans, fontSize = 13.sp),
                )
            }
            return@Scaffold
        }
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            itemsIndexed(state.providers, key = { _, p -> p.id }) { index, provider ->
                ProviderRow(
                    index = index,
                    provider = provider,
                    isLast = index == state.providers.lastIndex,
                    onOpen = { onOpen(provider.id) },
                    onMove = onMove,
                )
            }
        }
    }
}

@Composable
private fun ProviderRow(
    index: Int,
    provider: ProviderConfig,
    isLast: Boolean,
    onOpen: () -> Unit,
    onMove: (Int, Int) -> Unit,
) {
    val colors = ArkTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .arkPanel(cardShape(ArkDimens.notchMd), colors.surface, colors.hair, ArkDimens.hairline)
            .clickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "%02d".format(index + 1),
            color = colors.primary,
            style = TextStyle(fontFamily = perchData, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
        Column(Modifier.weight(1f)) {
            Text(
                provider.shownName,
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(fontFamily = perchSans, fontSize = 14.sp, fontWeight = FontWeight.Medium),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                "${ProviderCatalog.byId(provider.vendorId).label} · ${provider.model}" +
                    if (provider.hasKey) "" else " · 未填写 Key",
                color = if (provider.hasKey) colors.ink3 else colors.danger,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(fontFamily = perchSans, fontSize = 11.sp),
            )
        }
        ArkTextAction(text = "上移", onClick = { onMove(index, index - 1) }, enabled = index > 0)
        ArkTextAction(text = "下移", onClick = { onMove(index, index + 1) }, enabled = !isLast)
        ArrowGlyph()
    }
}
