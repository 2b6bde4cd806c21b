package cn.norberio.perch.ui.navigation

import android.net.Uri
import cn.norberio.perch.ui.backup.BackupExportViewModel

/**
 * Forwards the destination Uri and the encrypt flag, in that order, to onExport unchanged.
 */
internal class BackupExportExport(
    private val viewModel: BackupExportViewModel,
) : (Uri, Boolean) -> Unit {
    override fun invoke(
        uri: Uri,
        encrypt: Boolean,
    ) {
        viewModel.onExport(uri, encrypt)
    }
}
