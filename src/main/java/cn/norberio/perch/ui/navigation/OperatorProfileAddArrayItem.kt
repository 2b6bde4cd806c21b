/*
 * Adapts OperatorProfileViewModel.onAddArrayItem to a (List<String>) -> Unit callback, handing the
 * path list by name, unchanged.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OperatorProfileAddArrayItem(
    private val viewModel: OperatorProfileViewModel,
) : (List<String>) -> Unit {
    override fun invoke(path: List<String>) {
        viewModel.onAddArrayItem(path = path)
    }
}
