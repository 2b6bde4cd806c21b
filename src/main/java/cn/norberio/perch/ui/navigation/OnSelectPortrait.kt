/*
 * Passes each portrait code string unchanged to the profile view model's onSelectPortrait handler.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnSelectPortrait(private val viewModel: OperatorProfileViewModel) : (String) -> Unit {
            override fun invoke(code: String) = viewModel.onSelectPortrait(code)
        }
