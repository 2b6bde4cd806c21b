package cn.norberio.perch.ui.navigation

import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.profile.OperatorProfileViewModel

/**
 * Function object for three arguments, handed to the screen instead of a lambda; each call reaches
 * the view model unchanged.
 */
private class OperatorProfileUpdatePortrait(
    private val viewModel: OperatorProfileViewModel,
) : (PortraitItem, String, String) -> Unit {
    override fun invoke(
        portrait: PortraitItem,
        name: String,
        dataVersion: String,
    ) {
        // Named arguments keep both string parameters, name and dataVersion, from being swapped.
        viewModel.onUpdatePortrait(portrait = portrait, name = name, dataVersion = dataVersion)
    }
}
