/*
 * Passes each edited text string unchanged to the profile view model's onJsonChange handler.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnJsonChange(private val viewModel: OperatorProfileViewModel) : (String) -> Unit {
            override fun invoke(text: String) = viewModel.onJsonChange(text)
        }
