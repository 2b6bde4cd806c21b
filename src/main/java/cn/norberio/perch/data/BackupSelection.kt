package cn.norberio.perch.data

/**
 * By default every category is selected and no persona IDs are chosen.
 */
data class BackupSelection(val complete: Boolean, val personaIds: Set<String> = emptySet(), val categories: Set<String> = BackupCategory.all.toSet())
