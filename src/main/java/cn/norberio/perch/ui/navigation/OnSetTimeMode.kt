/*
 * Passes each mode string unchanged to the profile view model's onSetTimeMode, validating nothing
 * here.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnSetTimeMode(private val viewModel: OperatorProfileViewModel) : (String) -> Unit {
            override fun invoke(mode: String) = viewModel.onSetTimeMode(mode)
        }
