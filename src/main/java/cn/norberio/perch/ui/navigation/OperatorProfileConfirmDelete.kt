package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

/**
 * The flag is the user's "不再提醒" choice; it is forwarded unchanged.
 */
internal class OperatorProfileConfirmDelete(
    private val viewModel: OperatorProfileViewModel,
) : (Boolean) -> Unit {
    override fun invoke(suppress: Boolean) {
        viewModel.onConfirmDelete(suppress = suppress)
    }
}
