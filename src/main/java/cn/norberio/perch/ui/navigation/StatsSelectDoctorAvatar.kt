/*
 * Adapts StatsViewModel.onSelectDoctorAvatar to a (String) -> Unit callback, passing the asset
 * path through unchanged.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.stats.StatsViewModel

internal class StatsSelectDoctorAvatar(
    private val viewModel: StatsViewModel,
) : (String) -> Unit {
    override fun invoke(assetPath: String) {
        viewModel.onSelectDoctorAvatar(assetPath)
    }
}
