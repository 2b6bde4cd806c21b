/*
 * Passes each skin string unchanged to the profile view model's onSelectSkin handler, validating
 * nothing.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnSelectSkin(private val viewModel: OperatorProfileViewModel) : (String) -> Unit {
            override fun invoke(skin: String) = viewModel.onSelectSkin(skin)
        }
