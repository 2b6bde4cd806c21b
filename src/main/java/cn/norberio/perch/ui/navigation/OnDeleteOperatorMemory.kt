/*
 * Forwards each no-argument call to the profile view model's onDeleteOperatorMemory, adding no
 * checks.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnDeleteOperatorMemory(private val viewModel: OperatorProfileViewModel) : () -> Unit {
            override fun invoke() = viewModel.onDeleteOperatorMemory()
        }
