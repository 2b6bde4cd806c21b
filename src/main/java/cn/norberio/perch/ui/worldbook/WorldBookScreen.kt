/*
 * Shows the entries of a custom setting list, where each entry is either a keyword-triggered note
 * or an always-on prefix constraint, and lets the user add, edit, delete and enable or disable
 * them. WorldBookScreen owns only which dialog is open. It hands entries to LoreItem cards and
 * opens LoreEditorDialog either empty for a new entry or seeded from a tapped entry. The dialog
 * keeps its form as local text and flags and builds a LoreEntry only on save. Every change goes
 * back through the caller's callbacks, so the list redraws only when the caller passes new
 * entries.
 */
package cn.norberio.perch.ui.worldbook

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkRadio
import cn.norberio.perch.ui.components.ArkSwitch
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.components.DoubleConfirmDialog
import cn.norberio.perch.ui.theme.ArkTheme

/**
 * 自定义设定（世界书）列表页：新增、编辑、删除与启停条目。
 */
@Composable
fun WorldBookScreen(
    entries: List<LoreEntry>,
    scopeLabel: String = "全局",
    onBack: () -> Unit,
    onSave: (LoreEntry) -> Unit,
    onDelete: (String) -> Unit,
    onToggleEnabled: (String, Boolean) -> Unit,
    notice: String? = null,
    onDismissNotice: () -> Unit = {}
) {
    // The entry whose editor is open, or null. Tapping a card sets it, and save, delete or dismiss
    // clear it.
    var editing by remember { mutableStateOf<LoreEntry?>(null) }
    // Controls the separate editor for a new entry. It is independent of editing, so each dialog
    // closes by resetting only its own flag.
    var showEditor by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            ArkTopBar(
                title = "自定义设定",
                subtitle = scopeLabel,
                leading = { ArkIconButton(text = "返回", onClick = onBack) },
                actions = {
                    ArkIconButton(
                        text = "新增",
                        onClick = { showEditor = true },
                        contentColor = ArkTheme.colors.primary
                    )
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The banner stays as long as the caller passes a non-null notice. The dismiss action
            // only reports to the caller and does not hide the banner itself.
            notice?.let { message ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        message,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    ArkTextAction(text = "知道了", onClick = onDismissNotice)
                }
            }
            // The empty-state text depends on whether scopeLabel contains the default label text.
            // With the default scopeLabel, the global explanation is shown, and any other label
            // gets the per-character wording.
            if (entries.isEmpty()) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (scopeLabel.contains("全局")) {
                            "暂无自定义设定。全局条目会注入所有干员对话，关键词命中时生效；\n「IP 硬约束」会常驻提示词前缀。"
                        } else {
                            "暂无干员专属自定义设定。这里的条目只影响当前干员的对话。"
                        },
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // weight(1f) gives the list the height left over below the optional banner.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by id keeps item identity stable when entries reorder. Compose lazy
                    // lists require these ids to be unique.
                    items(entries, key = { it.id }) { entry ->
                        LoreItem(
                            entry = entry,
                            onClick = { editing = entry },
                            onToggleEnabled = { onToggleEnabled(entry.id, it) }
                        )
                    }
                }
            }
        }
    }

    // The dialog reports the built entry, and the screen then closes it. A blank-content save
    // never reaches this lambda, so the dialog stays open.
    if (showEditor) {
        LoreEditorDialog(
            existing = null,
            onDismiss = { showEditor = false },
            onSave = { onSave(it); showEditor = false },
            onDelete = null
        )
    }
    // Delete is offered only here, because only existing entries have an id to remove. A
    // successful delete also closes the editor.
    editing?.let { entry ->
        LoreEditorDialog(
            existing = entry,
            onDismiss = { editing = null },
            onSave = { onSave(it); editing = null },
            onDelete = { onDelete(it); editing = null }
        )
    }
}

/**
 * One card per entry: the accent colour marks prefix constraints, a blank title falls back to a
 * placeholder, and content is cut to two lines with an ellipsis.
 */
@Composable
internal fun LoreItem(
    entry: LoreEntry,
    onClick: () -> Unit,
    onToggleEnabled: (Boolean) -> Unit
) {
    ArkListCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        accent = if (entry.isIpConstraint) ArkTheme.colors.primary else ArkTheme.colors.hairStrong
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        entry.title.ifBlank { "未命名" },
                        style = MaterialTheme.typography.titleSmall
                    )
                    if (entry.isIpConstraint) {
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "IP 硬约束",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Text(
                    describe(entry),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    entry.content,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            ArkSwitch(checked = entry.enabled, onCheckedChange = onToggleEnabled)
        }
    }
}

/**
 * Builds the card's summary line from the entry's flags. For example, keywords a and b, prefix
 * position, priority 3 and recursion allowed give "a / b · 前置 · 优先级 3 · 允许递归".
 */
private fun describe(entry: LoreEntry): String {
    val position = if (entry.goesToPrefix) "前置" else "后置"
    val recursion = if (entry.preventRecursion) "防递归" else "允许递归"
    // Constraint entries show only priority, because keywords, position and recursion are not
    // offered for them in the editor.
    if (entry.isIpConstraint) return "常驻前缀 · 优先级 ${entry.priority}"
    // An empty keyword list joins to an empty string, so the placeholder text is shown instead.
    val keys = entry.keywords.joinToString(" / ").ifBlank { "（无关键词）" }
    return "$keys · $position · 优先级 ${entry.priority} · $recursion"
}

/**
 * Edits a copy of an entry as form state and reports a new LoreEntry on save. It calls onDelete
 * with the existing id after a two-step confirmation. Passing existing = null means a new entry
 * with no delete action.
 */
@Composable
fun LoreEditorDialog(
    existing: LoreEntry?,
    onDismiss: () -> Unit,
    onSave: (LoreEntry) -> Unit,
    onDelete: ((String) -> Unit)?
) {
    // These remember calls have no key, so the existing values seed the form only on first
    // composition. The caller re-creates the dialog to load a different entry.
    var title by remember { mutableStateOf(existing?.title ?: "") }
    // Keywords are joined with a full-width comma, which splitKeywords accepts as a separator.
    // This lets an unchanged list save back the same keywords.
    var keywords by remember { mutableStateOf(existing?.keywords?.joinToString("，") ?: "") }
    var content by remember { mutableStateOf(existing?.content ?: "") }
    var contentError by remember { mutableStateOf(false) }
    var isIpConstraint by remember { mutableStateOf(existing?.isIpConstraint ?: false) }
    var goesToPrefix by remember { mutableStateOf(existing?.goesToPrefix ?: true) }
    // Priority is edited as raw text so partial input such as "-" can be typed. It is parsed only
    // when saving.
    var priority by remember { mutableStateOf((existing?.priority ?: 0).toString()) }
    var enabled by remember { mutableStateOf(existing?.enabled ?: true) }
    var preventRecursion by remember { mutableStateOf(existing?.preventRecursion ?: true) }
    var confirmDelete by remember { mutableStateOf(false) }

    // On save, title and content are trimmed and keywords are split. Priority falls back to 0 when
    // it is not an Int; for example, " -5 " gives -5, while "abc" or "99999999999" give 0.
    // Keyword, position and recursion values are saved even when their fields are hidden for a
    // constraint entry.
    ArkDialog(
        title = if (existing == null) "新增条目" else "编辑条目",
        onDismiss = onDismiss,
        code = "DLG · LORE ENTRY",
        confirmLabel = "保存",
        confirmSubLabel = "SAVE",
        onConfirm = {
            if (content.isBlank()) {
                // Blank content sets the error flag and returns before onSave. The flag clears as
                // soon as the content becomes non-blank.
                contentError = true
                return@ArkDialog
            }
            onSave(
                LoreEntry(
                    id = existing?.id ?: "",
                    title = title.trim(),
                    keywords = splitKeywords(keywords),
                    content = content.trim(),
                    position = if (goesToPrefix) "prefix" else "suffix",
                    priority = priority.trim().toIntOrNull() ?: 0,
                    enabled = enabled,
                    preventRecursion = preventRecursion,
                    isIpConstraint = isIpConstraint
                )
            )
        },
        footerStart = if (existing != null && onDelete != null) {
            {
                // This only arms the confirmation. Nothing is deleted until DoubleConfirmDialog
                // reports both confirmations.
                ArkTextAction(
                    text = "删除",
                    onClick = { confirmDelete = true },
                    color = ArkTheme.colors.danger
                )
            }
        } else {
            // No delete footer for new entries or when the caller gives no delete callback.
            null
        }
    ) {
        // The body scrolls because the six-line content field plus the options can exceed the
        // dialog height.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ArkTextField(
                value = title,
                onValueChange = { title = it },
                label = "标题（可空）",
                modifier = Modifier.fillMaxWidth()
            )

            Text("类型", style = MaterialTheme.typography.titleSmall)
            ChoiceRow(
                label = "普通条目（关键词触发）",
                selected = !isIpConstraint,
                onSelect = { isIpConstraint = false }
            )
            ChoiceRow(
                label = "IP 硬约束（常驻前缀）",
                selected = isIpConstraint,
                onSelect = { isIpConstraint = true }
            )

            // Keywords apply only to triggered entries, so the field is hidden for constraints.
            // The typed text stays in state and comes back if the type is switched again.
            if (!isIpConstraint) {
                ArkTextField(
                    value = keywords,
                    onValueChange = { keywords = it },
                    label = "触发关键词（逗号 / 顿号 / 换行分隔）",
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 3
                )
            }

            // The content field shows the error state and message only after a failed save.
            ArkTextField(
                value = content,
                onValueChange = { content = it; if (it.isNotBlank()) contentError = false },
                label = "内容",
                isError = contentError,
                supportingText = if (contentError) "条目内容不能为空" else null,
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 6
            )

            // The position choice is hidden for constraints. The saved position still follows
            // goesToPrefix, which defaults to prefix.
            if (!isIpConstraint) {
                Text("插入位置", style = MaterialTheme.typography.titleSmall)
                ChoiceRow(
                    label = "前置（对白之前）",
                    selected = goesToPrefix,
                    onSelect = { goesToPrefix = true }
                )
                ChoiceRow(
                    label = "后置（对白之后）",
                    selected = !goesToPrefix,
                    onSelect = { goesToPrefix = false }
                )
            }

            // A larger number means higher placement and negative values are allowed. Non-numeric
            // text is saved as 0 and not rejected.
            ArkTextField(
                value = priority,
                onValueChange = { priority = it },
                label = "优先级（越大越靠前，可负）",
                modifier = Modifier.fillMaxWidth()
            )

            ToggleRow("启用", enabled) { enabled = it }
            // Recursion protection is offered only for triggered entries, and new entries default
            // to protected.
            if (!isIpConstraint) {
                ToggleRow("防递归（内容不再触发其它条目）", preventRecursion) { preventRecursion = it }
            }
        }
    }

    // The flag is reset before onDelete runs, so the confirmation closes even if the caller
    // removes this dialog.
    if (confirmDelete && existing != null && onDelete != null) {
        DoubleConfirmDialog(
            title = "删除这条自定义设定？",
            message = "删除后该条目不再参与对话；此操作无法恢复。",
            secondTitle = "再次确认删除？",
            secondMessage = "条目内容会被立即删除，无法撤销。",
            onDismiss = { confirmDelete = false },
            onConfirmed = {
                confirmDelete = false
                onDelete(existing.id)
            }
        )
    }
}

/**
 * The whole row and the radio both call onSelect. Selecting an already selected option sets the
 * same value again.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ArkRadio(selected = selected, onClick = onSelect)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Only the switch is interactive here; tapping the label does nothing.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        ArkSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Accepts ASCII and full-width commas and semicolons, the enumeration comma, and both line-break
 * characters, so typed and pasted lists split the same way. Empty pieces are dropped and
 * duplicates are kept: "a，b、 c\r\nd" splits into a, b, c, an empty piece between \r and \n, and d,
 * which gives [a, b, c, d].
 */
private fun splitKeywords(raw: String): List<String> =
    raw.split(",", "，", "、", ";", "；", "\n", "\r")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
