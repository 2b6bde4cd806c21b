package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

/**
 * The flag chooses whether game data is removed; it is forwarded unchanged.
 */
private class OperatorProfileConfirmDelete(
    private val viewModel: OperatorProfileViewModel,
) : (Boolean) -> Unit {
    override fun invoke(deleteGameData: Boolean) {
        viewModel.onConfirmDelete(deleteGameData = deleteGameData)
    }
}
