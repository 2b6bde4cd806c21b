/*
 * Adapts OperatorProfileViewModel.onCancelDelete to a no-argument callback; each invoke calls it
 * once, adding nothing.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OperatorProfileCancelDelete(
    private val viewModel: OperatorProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onCancelDelete()
    }
}
