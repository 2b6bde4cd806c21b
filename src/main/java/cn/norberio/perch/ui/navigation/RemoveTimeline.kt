/*
 * Passes a timeline index to CustomOperatorEditorViewModel's removal handler through an (Int) ->
 * Unit callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel

internal class RemoveTimeline(
    private val viewModel: CustomOperatorEditorViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.onRemoveTimeline(index)
    }
}
