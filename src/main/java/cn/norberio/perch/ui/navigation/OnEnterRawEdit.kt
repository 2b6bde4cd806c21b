/*
 * Forwards each no-argument call to the profile view model's onEnterRawEdit handler.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnEnterRawEdit(private val viewModel: OperatorProfileViewModel) : () -> Unit {
            override fun invoke() = viewModel.onEnterRawEdit()
        }
