package cn.norberio.perch.ui.navigation

import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.profile.OperatorProfileViewModel

/**
 * Function object for three arguments, handed to the screen instead of a lambda; each call reaches
 * the view model unchanged.
 */
internal class OperatorProfileUpdatePortrait(
    private val viewModel: OperatorProfileViewModel,
) : (PortraitItem, String, String) -> Unit {
    override fun invoke(
        portrait: PortraitItem,
        label: String,
        description: String,
    ) {
        // Named arguments keep both string parameters, label and description, from being swapped.
        viewModel.onUpdatePortrait(item = portrait, label = label, description = description)
    }
}
