/*
 * Drives the backup export screen through a single BackupExportUiState exposed as a read-only
 * StateFlow. On creation it collects PersonaStore.all to keep the persona list current. The toggle
 * methods flip membership in the selection sets. onExport checks the selection, marks the state
 * busy, runs BackupService.export in viewModelScope, then clears busy and leaves a notice until
 * onDismissNotice.
 */
package cn.norberio.perch.ui.backup

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.BackupSelection
import cn.norberio.perch.data.BackupService
import cn.norberio.perch.data.PersonaStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BackupExportViewModel(private val backupService: BackupService) : ViewModel() {
    /**
     * Every change goes through update, which applies it to the latest value, so toggles and
     * collector emissions do not overwrite each other.
     */
    private val _state = MutableStateFlow(BackupExportUiState())
    val state: StateFlow<BackupExportUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            PersonaStore.all.collect { personas ->
                _state.update {
                    // With nothing selected yet, every known persona is selected.
                    it.copy(
                        personas = personas,
                        selectedPersonas = it.selectedPersonas.ifEmpty { personas.map { persona -> persona.id }.toSet() },
                    )
                }
            }
        }
    }

    /**
     * Toggling an id removes it if present and adds it otherwise, so toggling b in {a, b} gives
     * {a}.
     */
    fun onTogglePersona(id: String) = _state.update {
        it.copy(
            selectedPersonas = if (id in it.selectedPersonas) it.selectedPersonas - id else it.selectedPersonas + id,
        )
    }

    fun onToggleCategory(type: String) = _state.update {
        it.copy(categories = if (type in it.categories) it.categories - type else it.categories + type)
    }

    fun onExport(uri: Uri, complete: Boolean) {
        val current = _state.value
        val selectedPersonas = current.selectedPersonas
        val categories = current.categories
        // An export already in progress makes this call a no-op, so a second tap cannot start a
        // parallel write.
        if (current.busy) return
        // A complete backup ignores the selection, but a partial one needs at least one persona
        // and one category.
        if (!complete && (selectedPersonas.isEmpty() || categories.isEmpty())) {
            _state.update { it.copy(notice = "请至少选择一个人格与一个数据类别。") }
            return
        }
        // Busy is set before launching so the guard above rejects any call that follows, and any
        // earlier notice is cleared.
        _state.update { it.copy(busy = true, notice = null) }
        viewModelScope.launch {
            try {
                backupService.export(
                    uri = uri,
                    selection = if (complete) BackupSelection(complete = true) else BackupSelection(
                        false,
                        selectedPersonas,
                        categories,
                    ),
                )
                _state.update { it.copy(busy = false, notice = "备份已导出。") }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine instead of being
                // reported as a failed export.
                throw error
            } catch (error: Exception) {
                // Busy is reset here as well, or a failure would block every later export; a null
                // message falls back to fixed text.
                _state.update { it.copy(busy = false, notice = "导出失败：${error.message ?: "未知错误"}") }
            }
        }
    }

    fun onDismissNotice() = _state.update { it.copy(notice = null) }
}
