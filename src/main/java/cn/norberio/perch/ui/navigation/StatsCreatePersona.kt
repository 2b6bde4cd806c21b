/*
 * Adapts StatsViewModel.onCreatePersona to a (String, String) -> Unit callback, passing
 * profileName then avatarUrl by position, unchanged.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.stats.StatsViewModel

internal class StatsCreatePersona(
    private val viewModel: StatsViewModel,
) : (String, String) -> Unit {
    override fun invoke(
        profileName: String,
        avatarUrl: String,
    ) {
        viewModel.onCreatePersona(profileName, avatarUrl)
    }
}
