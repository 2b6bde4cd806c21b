package cn.norberio.perch.ui.navigation

import android.net.Uri
import cn.norberio.perch.ui.backup.BackupExportViewModel

/**
 * Forwards the destination Uri and the complete flag, in that order, to onExport unchanged.
 */
internal class BackupExportExport(
    private val viewModel: BackupExportViewModel,
) : (Uri, Boolean) -> Unit {
    override fun invoke(
        uri: Uri,
        complete: Boolean,
    ) {
        viewModel.onExport(uri, complete)
    }
}
