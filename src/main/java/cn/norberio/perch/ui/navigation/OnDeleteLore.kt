/*
 * Forwards each call's lore id unchanged to the profile view model's onDeleteLore handler.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnDeleteLore(private val viewModel: OperatorProfileViewModel) : (String) -> Unit {
            override fun invoke(loreId: String) = viewModel.onDeleteLore(loreId)
        }
