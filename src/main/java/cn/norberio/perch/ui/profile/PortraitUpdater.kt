/*
 * Saves a portrait's new label and description through the custom repository when its source is
 * "custom", otherwise the operator repository, then posts a saved notice without checking any
 * result.
 */
package cn.norberio.perch.ui.profile

import cn.norberio.perch.data.model.PortraitItem

import kotlinx.coroutines.flow.update

internal class PortraitUpdater(private val item: PortraitItem, private val viewModel: OperatorProfileViewModel, private val label: String, private val description: String) {
    suspend operator fun invoke() {
        if (item.source == "custom") {
            viewModel.customOperatorRepository.updatePortraitMeta(item.id, label, description)
        } else {
            viewModel.operatorRepository.updatePortraitMeta(item.id, label, description)
        }
        viewModel._state.update { it.copy(notice = "已保存立绘信息。") }
    }
}
