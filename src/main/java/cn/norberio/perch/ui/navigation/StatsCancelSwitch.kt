/*
 * Adapts StatsViewModel.onCancelSwitch to a no-argument callback; each invoke calls it once
 * directly.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.stats.StatsViewModel

internal class StatsCancelSwitch(
    private val viewModel: StatsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onCancelSwitch()
    }
}
