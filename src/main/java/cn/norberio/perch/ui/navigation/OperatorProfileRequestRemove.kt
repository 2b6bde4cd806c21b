/*
 * Adapts OperatorProfileViewModel.onRequestRemove to a (List<String>, Int) -> Unit callback,
 * passing path and index through unchanged, by name.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OperatorProfileRequestRemove(
    private val viewModel: OperatorProfileViewModel,
) : (List<String>, Int) -> Unit {
    override fun invoke(
        path: List<String>,
        index: Int,
    ) {
        viewModel.onRequestRemove(path = path, index = index)
    }
}
