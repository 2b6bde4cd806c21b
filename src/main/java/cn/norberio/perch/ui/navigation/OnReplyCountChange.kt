/*
 * Passes each count unchanged to the profile view model's onReplyCountChange, without range
 * checks.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnReplyCountChange(private val viewModel: OperatorProfileViewModel) : (Int) -> Unit {
            override fun invoke(count: Int) = viewModel.onReplyCountChange(count)
        }
