/*
 * Shows the in-memory diagnostic log held by ChatLogStore as a scrolling list of cards, each with
 * a time-and-kind header and a selectable body. The screen reads the store's entries as
 * lifecycle-aware state, so the list, the empty-state text and the enabled state of both top-bar
 * actions follow every change. Clearing passes through a two-step confirmation before
 * ChatLogStore.clear() runs. Exporting asks the system to create a plain-text document and writes
 * ChatLogStore.exportText() into it as UTF-8.
 */
package cn.norberio.perch.ui.log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.components.DoubleConfirmDialog
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchMono
import cn.norberio.perch.ui.theme.perchSans

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.text.Charsets

/**
 * 通讯诊断日志页：列出 [ChatLogStore] 的结构化请求/响应记录，
 * 清空为双重确认，导出走系统文件创建器。
 */
@Composable
fun LogScreen(onBack: () -> Unit) {
  // Captured here because the export callback needs a content resolver outside composition.
  val context = LocalContext.current
  // Each change to the store's entries recomposes the screen, and both actions are disabled while
  // the list is empty.
  val entries by ChatLogStore.entries.collectAsStateWithLifecycle()
  // Gates the confirmation dialog at the bottom; it is held with remember, not rememberSaveable.
  var showClearConfirm by remember { mutableStateOf(false) }

  // The launcher's argument is only the suggested file name, and the user may change it. A null
  // uri means the picker was cancelled, so nothing is written.
  val exportLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
      if (uri != null) {
        // Any exception from opening or writing is caught and discarded.
        runCatching {
          // A null stream skips the write, and use closes the stream afterwards. The text is built
          // at write time, so it reflects the entries when a location is chosen, not when the
          // button was tapped.
          context.contentResolver.openOutputStream(uri)?.use {
            it.write(ChatLogStore.exportText().toByteArray(Charsets.UTF_8))
          }
        }
      }
    }

  Scaffold(
    topBar = {
      ArkTopBar(
        title = "诊断日志",
        subtitle = "DIAGNOSTIC LOG",
        navigation = { ArkIconButton("返回", onBack) },
        actions = {
          ArkTextAction(
            "清空",
            onClick = { showClearConfirm = true },
            enabled = entries.isNotEmpty(),
            color = ArkTheme.colors.danger,
          )
          Spacer(Modifier.width(8.dp))
          ArkTextAction(
            "导出",
            onClick = { exportLauncher.launch(exportFileName()) },
            enabled = entries.isNotEmpty(),
          )
        },
      )
    },
  ) { innerPadding ->
    if (entries.isEmpty()) {
      Box(
        modifier = Modifier.padding(innerPadding).fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          "暂无日志。发起一次对话后，这里会出现请求与响应的协议结构记录。",
          style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp),
          color = ArkTheme.colors.ink3,
        )
      }
    } else {
      val listState = rememberLazyListState()
      // Keyed on the count, so the effect reruns whenever entries are added or removed and jumps
      // to the newest one. For example, with 3 entries it scrolls to index 2. This branch only
      // runs with a non-empty list, so lastIndex is never -1.
      LaunchedEffect(entries.size) { listState.scrollToItem(entries.lastIndex) }
      LazyColumn(
        modifier = Modifier.padding(innerPadding).fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // Keys keep item identity across updates, and LazyColumn rejects duplicate keys, so each
        // entry id must be unique.
        items(entries, key = { it.id }) { entry -> LogEntryItem(entry) }
      }
    }
  }

  if (showClearConfirm) {
    // Both the dismiss and confirm paths reset the flag, and the store is cleared only after the
    // second confirmation.
    DoubleConfirmDialog(
      title = "清空诊断日志？",
      message = "当前内存中的全部诊断日志都会被删除。",
      secondTitle = "再次确认清空？",
      secondMessage = "清空后无法恢复；日志只含协议结构，不含对话正文与密钥。",
      confirmLabel = "确认清空",
      onDismiss = { showClearConfirm = false },
      onConfirmed = {
        showClearConfirm = false
        ChatLogStore.clear()
      },
    )
  }
}

@Composable
private fun LogEntryItem(entry: ChatLogStore.Entry) {
  val colors = ArkTheme.colors
  ArkListCard(accent = colors.primaryLine) {
    Text(
      "${ChatLogStore.formatTime(entry.at)} · ${entry.kind}",
      style =
        TextStyle(color = colors.primary, fontSize = 9.sp, fontFamily = perchData, letterSpacing = 0.12.em),
    )
    Spacer(Modifier.height(4.dp))
    // Only the body can be selected and copied; the header sits outside the container.
    SelectionContainer {
      Text(
        entry.text,
        style = TextStyle(color = colors.ink2, fontSize = 11.sp, fontFamily = perchMono, lineHeight = 17.sp),
      )
    }
  }
}

private fun exportFileName(): String {
  // The stamp uses the device's local clock: an eight-digit date, a hyphen, then a six-digit
  // 24-hour time.
  val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
  return "arkp-diagnostic-log-$stamp.txt"
}
