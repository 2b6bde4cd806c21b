/*
 * Passes each Int level unchanged to the profile view model's onReplyLengthLevelChange, without
 * range checks.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnReplyLengthLevelChange(private val viewModel: OperatorProfileViewModel) : (Int) -> Unit {
            override fun invoke(level: Int) = viewModel.onReplyLengthLevelChange(level)
        }
