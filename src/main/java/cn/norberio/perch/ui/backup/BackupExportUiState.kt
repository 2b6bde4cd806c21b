/*
 * Immutable export-screen state holding the loaded personas, selected persona ids, chosen
 * categories (all by default), a busy flag and an optional notice.
 */
package cn.norberio.perch.ui.backup

import cn.norberio.perch.data.BackupCategory
import cn.norberio.perch.data.Persona

data class BackupExportUiState(
    val personas: List<Persona> = emptyList(),
    val selectedPersonas: Set<String> = emptySet(),
    val categories: Set<String> = BackupCategory.all.toSet(),
    val busy: Boolean = false,
    val notice: String? = null,
)
