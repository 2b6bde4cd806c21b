/*
 * Passes each LoreEntry, as the same object, to the profile view model's onSaveLore handler.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnSaveLore(private val viewModel: OperatorProfileViewModel) : (LoreEntry) -> Unit {
            override fun invoke(entry: LoreEntry) = viewModel.onSaveLore(entry)
        }
