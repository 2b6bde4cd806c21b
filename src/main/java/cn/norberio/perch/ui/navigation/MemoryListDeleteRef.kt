/*
 * Gives a memory list view model's onDelete the shape of a Long callback, keeping the instance as
 * the bound receiver.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.memory.MemoryListViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemoryListDeleteRef(viewModel: MemoryListViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        MemoryListViewModel::class.java,
        "onDelete",
        "onDelete(J)V",
        0,
    ),
    (Long) -> Any? {
    /**
     * The signature onDelete(J)V records the primitive long parameter.
     */
    override fun invoke(
        p1: Long,
    ) {
        (receiver as MemoryListViewModel).onDelete(p1)
    }
}
