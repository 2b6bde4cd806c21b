/*
 * Adapts OperatorProfileViewModel.onApplyRaw to a no-argument callback; each invoke calls it once,
 * adding nothing.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OperatorProfileApplyRaw(
    private val viewModel: OperatorProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onApplyRaw()
    }
}
