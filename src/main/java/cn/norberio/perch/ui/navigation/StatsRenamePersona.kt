/*
 * Adapts StatsViewModel.onRenamePersona to a (String, String) -> Unit callback, passing uid then
 * name by position.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.stats.StatsViewModel

internal class StatsRenamePersona(
    private val viewModel: StatsViewModel,
) : (String, String) -> Unit {
    override fun invoke(
        uid: String,
        name: String,
    ) {
        viewModel.onRenamePersona(uid, name)
    }
}
