/*
 * Records which personas and categories a backup covers.
 */
package cn.norberio.perch.data

/**
 * categories defaults to every key, and personaIds only shapes personas when complete is false.
 */
data class BackupSelection(val complete: Boolean, val personaIds: Set<String> = emptySet(), val categories: Set<String> = BackupCategory.all.toSet()) {
    /** 人格范围：完整备份为全部人格，否则为所选 id。 */
    val personas: BackupPersonaSelection =
        if (complete) BackupPersonaSelection.All else BackupPersonaSelection.Selected(personaIds)
}
