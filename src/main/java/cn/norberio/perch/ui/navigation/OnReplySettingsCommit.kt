/*
 * Forwards each no-argument call to the profile view model's onReplySettingsCommit handler, adding
 * nothing.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnReplySettingsCommit(private val viewModel: OperatorProfileViewModel) : () -> Unit {
            override fun invoke() = viewModel.onReplySettingsCommit()
        }
