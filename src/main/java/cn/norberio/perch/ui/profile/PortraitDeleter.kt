/*
 * Deletes one portrait through the repository matching its source, where only "custom" goes to the
 * custom repository, then posts a success or retry notice based on the returned flag.
 */
package cn.norberio.perch.ui.profile

import cn.norberio.perch.data.model.PortraitItem

import kotlinx.coroutines.flow.update

internal class PortraitDeleter(private val item: PortraitItem, private val viewModel: OperatorProfileViewModel) {
    suspend operator fun invoke() {
        val deleted = if (item.source == "custom") {
            viewModel.customOperatorRepository.deletePortrait(item.id)
        } else {
            viewModel.operatorRepository.deletePortrait(item.id)
        }
        viewModel._state.update {
            it.copy(notice = if (deleted) "已删除立绘。" else "删除失败，请重试。")
        }
    }
}
