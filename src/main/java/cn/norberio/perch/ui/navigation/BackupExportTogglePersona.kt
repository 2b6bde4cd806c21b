/*
 * Adapts BackupExportViewModel.onTogglePersona to a (String) -> Unit callback, passing each
 * persona uid through unchanged.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.backup.BackupExportViewModel

internal class BackupExportTogglePersona(
    private val viewModel: BackupExportViewModel,
) : (String) -> Unit {
    override fun invoke(uid: String) {
        viewModel.onTogglePersona(uid)
    }
}
