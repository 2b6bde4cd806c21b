/*
 * Passes each Float weight unchanged to the profile view model's onReplyCountWeightChange, without
 * clamping.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnReplyCountWeightChange(private val viewModel: OperatorProfileViewModel) : (Float) -> Unit {
            override fun invoke(weight: Float) = viewModel.onReplyCountWeightChange(weight)
        }
