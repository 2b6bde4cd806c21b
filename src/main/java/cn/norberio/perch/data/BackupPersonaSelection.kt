/*
 * Chooses which personas an export covers: all of them, or only those whose ids are listed.
 */
package cn.norberio.perch.data

/**
 * 一次导出覆盖的人格范围：全部人格，或按 id 选出的人格。
 */
sealed interface BackupPersonaSelection {
    data object All : BackupPersonaSelection

    data class Selected(val ids: Set<String>) : BackupPersonaSelection
}
