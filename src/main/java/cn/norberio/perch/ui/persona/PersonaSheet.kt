/*
 * Shows a persona manager as Compose dialogs: a list dialog where tapping a row switches persona,
 * with create, rename and two-step delete dialogs layered over it. Which overlay is open is held
 * in remembered local state inside PersonaSheet. Each overlay clears that state before it forwards
 * to the caller's callback. The sheet never changes the persona list itself: the caller owns
 * personas, activeId and error and must pass updated values back after each callback. Create
 * validates the id against a pattern, reserved ids and existing ids, while rename only rejects
 * blank names.
 */
package cn.norberio.perch.ui.persona

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.norberio.perch.data.Persona
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.ui.components.ArkDialog
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.components.DoubleConfirmDialog
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans

// Reserved id of the built-in default persona.
private const val DEFAULT_ID = "doctor"

/**
 * Every callback receives persona ids rather than Persona objects: onSwitch and onDelete get the
 * id, onCreate gets (id, name) and onRename gets (id, newName).
 */
@Composable
fun PersonaSheet(
    personas: List<Persona>,
    activeId: String?,
    error: String?,
    onSwitch: (String) -> Unit,
    onCreate: (String, String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onDismissError: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A non-null renaming or deleting holds the row its overlay dialog acts on, and null means
    // that dialog is closed; these overlays are drawn after the list dialog.
    var showCreate by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<Persona?>(null) }
    var deleting by remember { mutableStateOf<Persona?>(null) }
    // Inline hint explaining why a delete tap was refused; set when the delete
    // button is tapped.
    var deleteHint by remember { mutableStateOf<String?>(null) }
    // Read once per composition and shared by every text and icon colour in the list dialog.
    val colors = ArkTheme.colors

    // Persona list dialog; the primary action opens the create dialog.
    ArkDialog(
        title = "博士人格",
        onDismiss = onDismiss,
        code = "DLG · 01 / PERSONA",
        confirmLabel = "新建人格",
        confirmSubLabel = "NEW",
        onConfirm = { showCreate = true },
        dismissLabel = "关闭",
    ) {
        // Sub line (11/17).
        Text(
            text = "不同人格的聊天、记忆、档案修改与世界书完全隔离。",
            color = colors.ink2,
            style = TextStyle(fontSize = 11.sp, fontFamily = perchSans, lineHeight = 17.sp),
        )

        // The banner shows only while the caller passes a non-null error; 知道了 just calls
        // onDismissError, so the caller must clear error to hide it.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = error,
                    color = colors.danger,
                    style = TextStyle(fontSize = 11.sp, fontFamily = perchSans, lineHeight = 16.sp),
                    modifier = Modifier.weight(1f),
                )
                ArkTextAction(text = "知道了", onClick = onDismissError)
            }
        }

        // Gap before the list, always present whether or not the error banner is shown.
        Spacer(Modifier.height(10.dp))

        // Scrollable persona list, capped at 360dp.
        LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
            // Keying rows by persona id ties each row to its persona when the list changes;
            // LazyColumn throws if two personas share an id.
            items(personas, key = { it.id }) { persona ->
                val isActive = persona.id == activeId
                // The active persona, the default persona and the sole remaining
                // persona cannot be deleted; their delete glyph is shown muted.
                val canDelete = !isActive && persona.id != DEFAULT_ID && personas.size > 1
                // Clicks are disabled on the active row, so tapping the current persona never
                // calls onSwitch; the two icon buttons inside stay tappable either way.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isActive) { onSwitch(persona.id) }
                        .padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Name — 15sp, tracking .03em.
                    Text(
                        text = persona.name,
                        color = colors.ink,
                        style = TextStyle(fontSize = 15.sp, letterSpacing = 0.03.em, fontFamily = perchSans),
                        modifier = Modifier.weight(1f),
                    )
                    // Only the row whose id equals activeId gets the badge; if activeId is null or
                    // matches nothing, no row is marked and every row is switchable.
                    if (isActive) {
                        // Active badge — primary, SemiBold 9sp, tracking .16em, data font.
                        Text(
                            text = "当前",
                            color = colors.primary,
                            style = TextStyle(
                                fontSize = 9.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.16.em,
                                fontFamily = perchData,
                            ),
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    ArkIconButton(
                        text = "改",
                        onClick = { renaming = persona },
                    )
                    Spacer(Modifier.width(6.dp))
                    // Rows that cannot be deleted render the delete glyph in the
                    // muted ink so it cannot be mistaken for a live danger action.
                    val deleteColor = if (canDelete) colors.danger else colors.ink3
                    // The when checks conditions in order, so the first refusal reason wins: with
                    // personas [doctor, alice] and alice active, tapping delete on alice gives the
                    // active-persona hint, while tapping it on doctor gives the default-persona
                    // hint. A tap that passes every check clears the hint and opens the
                    // confirmation.
                    ArkIconButton(
                        text = "删",
                        onClick = {
                            deleteHint = when {
                                isActive -> "当前人格不能删除，请先切换到其他人格。"
                                persona.id == DEFAULT_ID -> "默认人格不能删除。"
                                // This is reached when the one remaining persona is neither active
                                // nor the default one, for example when activeId is null.
                                personas.size <= 1 -> "至少需要保留一个人格。"
                                else -> null
                            }
                            if (deleteHint == null) deleting = persona
                        },
                        contentColor = deleteColor,
                    )
                }
            }
        }

        // Why the last delete tap was refused.
        if (deleteHint != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = deleteHint!!,
                color = colors.danger,
                style = TextStyle(fontSize = 11.sp, fontFamily = perchSans, lineHeight = 16.sp),
            )
        }
    }

    // PersonaCreateDialog leaves composition whenever showCreate is false, so its remembered
    // fields start empty each time it opens.
    if (showCreate) {
        PersonaCreateDialog(
            existingIds = personas.map { it.id },
            onDismiss = { showCreate = false },
            onConfirm = { id, name ->
                showCreate = false
                onCreate(id, name)
            },
        )
    }

    // The lambda captures target, so the rename callback still uses the right id after renaming is
    // set to null. The empty hint keeps the hint text hidden.
    renaming?.let { target ->
        PersonaNameDialog(
            title = "重命名人格",
            initial = target.name,
            confirmLabel = "保存",
            hint = "",
            onDismiss = { renaming = null },
            onConfirm = { newName ->
                renaming = null
                onRename(target.id, newName)
            },
        )
    }

    // The row is only stored here after the canDelete checks in the delete button have passed;
    // deleting is cleared before onDelete runs.
    deleting?.let { target ->
        // Deleting a persona wipes all of its data, so it takes two confirmations.
        DoubleConfirmDialog(
            title = "删除人格「${target.name}」？",
            message = "该人格的数据库文件与该人格专属目录会被永久删除。",
            secondTitle = "再次确认删除？",
            secondMessage = "该人格的全部聊天、记忆、档案修改与世界书都会消失，且无法恢复。",
            confirmLabel = "确认删除",
            onDismiss = { deleting = null },
            onConfirmed = {
                deleting = null
                onDelete(target.id)
            },
        )
    }
}

// New persona dialog: display name plus a validated id; 创建 stays disabled
// while the id is invalid or already taken, and the id field shows why.
@Composable
private fun PersonaCreateDialog(
    existingIds: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var id by remember { mutableStateOf("") }
    // The trimmed id is used both for validation and as the value passed to onConfirm.
    val trimmedId = id.trim()
    val idError = when {
        // An empty id shows no error, but canCreate still stays false until an id is entered.
        trimmedId.isEmpty() -> null
        // The id must be a lowercase letter followed by 1–31 of a-z, 0-9, underscore or hyphen, so
        // 2–32 characters in all: "a" fails on length, "2b" fails on its first character, and
        // "doctor-2" passes.
        !trimmedId.matches(Regex("^[a-z][a-z0-9_-]{1,31}$")) -> "只能使用小写字母、数字、下划线或连字符，且以字母开头（2–32 字符）"
        // The legacy default persona's id is reserved too: a launch migrates it into doctor.
        trimmedId == DEFAULT_ID || trimmedId == PersonaStore.LEGACY_DEFAULT_ID -> "$trimmedId 为默认人格保留"
        // The comparison ignores case, so an existing id "Alice" also blocks "alice"; the input
        // itself is already lowercased as it is typed.
        existingIds.any { it.equals(trimmedId, ignoreCase = true) } -> "该人格 ID 已存在"
        else -> null
    }
    // A whitespace-only name keeps 创建 disabled, even when the id is valid.
    val canCreate = name.trim().isNotEmpty() && trimmedId.isNotEmpty() && idError == null

    // onConfirm receives the trimmed id but the name exactly as typed.
    ArkDialog(
        title = "新建博士人格",
        onDismiss = onDismiss,
        code = "DLG · 03 / NEW PERSONA",
        confirmLabel = "创建",
        confirmSubLabel = "CREATE",
        onConfirm = { onConfirm(trimmedId, name) },
        confirmEnabled = canCreate,
    ) {
        ArkTextField(
            value = name,
            onValueChange = { name = it },
            label = "外显名称",
            placeholder = "例如 博士二号",
        )
        Spacer(Modifier.height(12.dp))
        // Each edit is lowercased before it is stored, so typing "Ab" stores "ab"; surrounding
        // spaces stay in the field and are only trimmed for validation. The supporting line shows
        // the current error, or the usage note when there is none.
        ArkTextField(
            value = id,
            onValueChange = { id = it.lowercase() },
            label = "主键 ID（创建后不可修改）",
            placeholder = "小写字母开头",
            isError = idError != null,
            supportingText = idError ?: "用于数据层标识；不得与任何干员 ID 重复。",
        )
        Spacer(Modifier.height(12.dp))
        // Static notice shown below the id field whatever is typed.
        Text(
            text = "新人格会重新导入内置干员档案，稍等片刻。",
            color = ArkTheme.colors.ink3,
            style = TextStyle(fontSize = 11.sp, fontFamily = perchSans, lineHeight = 16.sp),
        )
    }
}

// Single-field name dialog; the confirm action stays disabled while the name is blank.
@Composable
private fun PersonaNameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    hint: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so initial only seeds the field when the dialog first composes; the
    // sheet removes the dialog on close, so each opening starts again from the persona's current
    // name.
    var value by remember { mutableStateOf(initial) }
    val canConfirm = value.trim().isNotEmpty()
    // onConfirm passes value untrimmed; only the blank check in canConfirm gates it.
    ArkDialog(
        title = title,
        onDismiss = onDismiss,
        code = "DLG · 04 / PERSONA NAME",
        confirmLabel = confirmLabel,
        confirmSubLabel = "CONFIRM",
        onConfirm = { onConfirm(value) },
        confirmEnabled = canConfirm,
    ) {
        ArkTextField(
            value = value,
            onValueChange = { value = it },
            label = "人格名称",
        )
        // A blank hint hides both the spacer and the text; the rename call passes an empty hint,
        // so nothing is shown there.
        if (hint.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = hint,
                color = ArkTheme.colors.ink3,
                style = TextStyle(fontSize = 11.sp, fontFamily = perchSans, lineHeight = 16.sp),
            )
        }
    }
}
