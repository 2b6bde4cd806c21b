/*
 * Wraps onLongMaxChange of a memory settings view model as an Int callback bound to the given
 * instance.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.memory.MemorySettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemorySettingsLongMaxRef(viewModel: MemorySettingsViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        MemorySettingsViewModel::class.java,
        "onLongMaxChange",
        "onLongMaxChange(I)V",
        0,
    ),
    (Int) -> Any? {
    /**
     * No range check happens here, and the Int reaches onLongMaxChange as given.
     */
    override fun invoke(
        p1: Int,
    ) {
        (receiver as MemorySettingsViewModel).onLongMaxChange(p1)
    }
}
