/*
 * Forwards each no-argument call to the profile view model's onSave.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnSave(private val viewModel: OperatorProfileViewModel) : () -> Unit {
            override fun invoke() = viewModel.onSave()
        }
