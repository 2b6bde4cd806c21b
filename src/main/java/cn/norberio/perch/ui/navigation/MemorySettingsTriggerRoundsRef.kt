/*
 * Adapts onTriggerRoundsChange on a memory settings view model into a one-argument Int callback
 * bound to that instance.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.memory.MemorySettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemorySettingsTriggerRoundsRef(viewModel: MemorySettingsViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        MemorySettingsViewModel::class.java,
        "onTriggerRoundsChange",
        "onTriggerRoundsChange(I)V",
        0,
    ),
    (Int) -> Any? {
    /**
     * Zero or negative numbers are forwarded as they are, because this wrapper does not check
     * them.
     */
    override fun invoke(
        p1: Int,
    ) {
        (receiver as MemorySettingsViewModel).onTriggerRoundsChange(p1)
    }
}
