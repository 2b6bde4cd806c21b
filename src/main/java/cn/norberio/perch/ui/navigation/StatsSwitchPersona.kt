/*
 * Adapts StatsViewModel.onSwitchPersona to a (String) -> Unit callback, passing the persona uid
 * unchanged.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.stats.StatsViewModel

internal class StatsSwitchPersona(
    private val viewModel: StatsViewModel,
) : (String) -> Unit {
    override fun invoke(uid: String) {
        viewModel.onSwitchPersona(uid)
    }
}
