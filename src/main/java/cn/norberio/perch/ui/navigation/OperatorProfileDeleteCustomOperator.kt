/*
 * Adapts OperatorProfileViewModel.onDeleteCustomOperator to a no-argument callback; each invoke
 * calls it once with no arguments.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OperatorProfileDeleteCustomOperator(
    private val viewModel: OperatorProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onDeleteCustomOperator()
    }
}
