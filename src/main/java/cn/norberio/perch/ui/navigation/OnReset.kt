/*
 * Forwards each no-argument call directly to the profile view model's onReset handler.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnReset(private val viewModel: OperatorProfileViewModel) : () -> Unit {
            override fun invoke() = viewModel.onReset()
        }
