/*
 * Forwards each no-argument call to the profile view model's onStartChat handler.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnStartChat(private val viewModel: OperatorProfileViewModel) : () -> Unit {
            override fun invoke() = viewModel.onStartChat()
        }
