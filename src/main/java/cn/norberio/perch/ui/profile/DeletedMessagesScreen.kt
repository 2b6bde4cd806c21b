package cn.norberio.perch.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.components.ArkButton
import cn.norberio.perch.ui.components.ArkCheckbox
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.theme.ArkTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 已删除消息页：列出该干员会话里删除过的消息，勾选（或全选）后恢复回聊天；「清除」取消全部勾选。
 */
@Composable
fun DeletedMessagesScreen(
    state: DeletedMessagesUiState,
    onToggle: (String) -> Unit,
    onSelectAll: () -> Unit,
    onClearSelection: () -> Unit,
    onRestore: () -> Unit,
    onDismissNotice: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = ArkTheme.colors
    Scaffold(
        topBar = {
            ArkTopBar(
                title = "已删除的消息",
                subtitle = "DELETED · ${state.messages.size}",
                navigation = { ArkIconButton("返回", onBack) },
                actions = {
                    ArkTextAction("全选", onSelectAll, enabled = state.messages.isNotEmpty())
                    ArkTextAction("清除", onClearSelection, enabled = state.selected.isNotEmpty())
                },
            )
        },
        bottomBar = {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                state.notice?.let { notice ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(notice, Modifier.weight(1f), color = colors.ink2, fontSize = 12.sp)
                        ArkTextAction("知道了", onDismissNotice)
                    }
                }
                ArkButton(
                    text = "恢复所选（${state.selected.size}）",
                    onClick = onRestore,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.selected.isNotEmpty(),
                )
            }
        },
    ) { padding ->
        when {
            state.isLoading -> Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            state.messages.isEmpty() -> Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("没有已删除的消息。", color = colors.ink3, fontSize = 12.sp)
            }
            else -> LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.messages, key = { it.id }) { message ->
                    val checked = message.id in state.selected
                    ArkListCard(
                        modifier = Modifier.clickable { onToggle(message.id) },
                        accent = if (checked) colors.primary else colors.hair,
                    ) {
                        Row(verticalAlignment = Alignment.Top) {
                            ArkCheckbox(checked = checked, onCheckedChange = { onToggle(message.id) })
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "${if (message.role == "user") "博士" else "干员"} · ${formatDeletedTime(message.createdAt)}",
                                    color = colors.ink3,
                                    fontSize = 10.sp,
                                )
                                Text(message.text, color = colors.ink, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

private val DELETED_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

private fun formatDeletedTime(epochMs: Long): String =
    DELETED_TIME.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))
