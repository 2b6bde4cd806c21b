/*
 * Adapts BackupExportViewModel.onToggleCategory to a (String) -> Unit callback, passing each
 * category key through unchanged.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.backup.BackupExportViewModel

internal class BackupExportToggleCategory(
    private val viewModel: BackupExportViewModel,
) : (String) -> Unit {
    override fun invoke(key: String) {
        viewModel.onToggleCategory(key)
    }
}
