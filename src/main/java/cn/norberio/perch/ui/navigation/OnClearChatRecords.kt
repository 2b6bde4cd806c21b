/*
 * Forwards each no-argument call to the profile view model's onClearChatRecords, adding no logic.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnClearChatRecords(private val viewModel: OperatorProfileViewModel) : () -> Unit {
            override fun invoke() = viewModel.onClearChatRecords()
        }
