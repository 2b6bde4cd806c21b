package cn.norberio.perch.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.arkRectShape
import cn.norberio.perch.ui.theme.perchMono

private fun selectLoreEntry(entry: LoreEntry, selected: MutableState<LoreEntry>) {
    selected.value = entry
}

// Hides the dialog first, then runs the follow-up action.
private fun dismissThen(action: () -> Unit, dialog: MutableState<Boolean>) {
    // The dialog is hidden before the action runs, so an action that sets the dialog flag back to
    // true leaves it open instead of being overwritten.
    dialog.value = false
    action()
}

// Runs the action straight away once confirmed; otherwise raises the confirmation prompt.
private fun confirmOrPrompt(
    onConfirmed: (Boolean) -> Unit,
    confirmed: MutableState<Boolean>,
    prompt: MutableState<Boolean>,
) {
    if (confirmed.value) {
        // This path always passes true, because it is only reached once the confirmed flag is
        // already set.
        onConfirmed(true)
    } else {
        prompt.value = true
    }
}

@Composable
private fun RawJsonSection(text: String, onEnterEdit: () -> Unit) {
    // The state is not keyed on text, so the section stays expanded when the text changes, and it
    // resets to collapsed only when the section leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .arkPanel(arkRectShape, ArkTheme.colors.surface2, ArkTheme.colors.hair, ArkDimens.hairline)
            .padding(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("JSON 原文", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(
                if (expanded) "收起" else "展开",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .background(ArkTheme.colors.surface3),
            ) {
                // This wrapper lets the user select and copy the raw text.
                SelectionContainer {
                    Text(
                        text,
                        modifier = Modifier.verticalScroll(rememberScrollState()).padding(10.dp),
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = perchMono),
                    )
                }
            }
            // The edit action appears only while the section is expanded.
            ArkTextAction("编辑原文", onEnterEdit)
        }
    }
}
