/*
 * Adapts OperatorProfileViewModel.onDeletePortrait to a (PortraitItem) -> Unit callback, passing
 * the given portrait as the named item argument, unchanged.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OperatorProfileDeletePortrait(
    private val viewModel: OperatorProfileViewModel,
) : (PortraitItem) -> Unit {
    override fun invoke(portrait: PortraitItem) {
        viewModel.onDeletePortrait(item = portrait)
    }
}
