package cn.norberio.perch.ui.backup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.BackupCategory
import cn.norberio.perch.ui.components.ArkButton
import cn.norberio.perch.ui.components.ArkCheckbox
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 备份导出页：勾选要导出的人格与数据类别，或直接导出完整备份；
 * 两种导出都先用系统的新建文档选择器选定 zip 的保存位置，再调用 onExport(uri, complete)。
 */
@Composable
fun BackupExportScreen(
    state: BackupExportUiState,
    onBack: () -> Unit,
    onTogglePersona: (String) -> Unit,
    onToggleCategory: (String) -> Unit,
    onExport: (Uri, Boolean) -> Unit,
    onDismissNotice: () -> Unit,
) {
    val colors = ArkTheme.colors
    // Which export the picker was opened for; saveable so it survives the picker's activity round trip.
    var pendingComplete by rememberSaveable { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ZIP_MIME)) { uri ->
        // A cancelled picker returns null and nothing is exported.
        if (uri != null) onExport(uri, pendingComplete)
    }
    val launch = { complete: Boolean ->
        pendingComplete = complete
        picker.launch(backupFileName(complete))
    }
    Scaffold(
        topBar = {
            ArkTopBar(
                title = "导出备份",
                subtitle = "BACKUP EXPORT",
                navigation = { ArkIconButton("返回", onBack) },
            )
        },
        containerColor = colors.bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            state.notice?.let { notice ->
                ArkListCard(accent = if (notice.startsWith("导出失败")) colors.danger else colors.primary) {
                    Text(notice, color = colors.ink, style = TextStyle(fontFamily = perchSans, fontSize = 12.sp, lineHeight = 18.sp))
                    ArkTextAction(text = "知道了", onClick = onDismissNotice, color = colors.ink3)
                }
            }
            ArkListCard {
                SectionTitle("完整备份", "COMPLETE")
                Hint("包含全部人格与全部数据类别，可在设置中导入恢复。API Key 不会导出。")
                ArkButton(
                    text = if (state.busy) "正在导出…" else "导出完整备份",
                    onClick = { launch(true) },
                    enabled = !state.busy,
                    subLabel = "ZIP",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
            ArkListCard(accent = colors.run) {
                SectionTitle("按人格导出", "PERSONAS")
                state.personas.forEach { persona ->
                    CheckRow(
                        label = persona.name.ifBlank { persona.id },
                        detail = persona.id,
                        checked = persona.id in state.selectedPersonas,
                        onToggle = { onTogglePersona(persona.id) },
                    )
                }
                SectionTitle("数据类别", "CATEGORIES")
                BackupCategory.all.forEach { category ->
                    CheckRow(
                        label = BackupCategory.label(category),
                        detail = null,
                        checked = category in state.categories,
                        onToggle = { onToggleCategory(category) },
                    )
                }
                ArkButton(
                    text = if (state.busy) "正在导出…" else "导出所选内容",
                    onClick = { launch(false) },
                    enabled = !state.busy && state.selectedPersonas.isNotEmpty() && state.categories.isNotEmpty(),
                    primary = false,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        }
    }
}

@Composable
private fun CheckRow(label: String, detail: String?, checked: Boolean, onToggle: () -> Unit) {
    val colors = ArkTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArkCheckbox(checked = checked, onCheckedChange = { onToggle() })
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = colors.ink,
            style = TextStyle(fontFamily = perchSans, fontSize = 13.sp),
        )
        if (detail != null) {
            Text(detail, color = colors.ink3, style = TextStyle(fontFamily = perchData, fontSize = 10.sp, letterSpacing = 0.08.em))
        }
    }
}

@Composable
private fun SectionTitle(title: String, code: String) {
    val colors = ArkTheme.colors
    Row(Modifier.padding(top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = colors.ink,
            style = TextStyle(fontFamily = perchSans, fontWeight = FontWeight.Bold, fontSize = 14.sp),
        )
        Text(code, color = colors.ink3, style = TextStyle(fontFamily = perchData, fontSize = 9.sp, letterSpacing = 0.24.em))
    }
}

@Composable
private fun Hint(text: String) {
    Text(text, color = ArkTheme.colors.ink3, style = TextStyle(fontFamily = perchSans, fontSize = 11.sp, lineHeight = 17.sp))
}

private const val ZIP_MIME = "application/zip"

/** 建议的文件名，如 perch-backup-full-20260101-0930.zip。 */
private fun backupFileName(complete: Boolean): String =
    "perch-backup-${if (complete) "full" else "partial"}-" +
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".zip"
