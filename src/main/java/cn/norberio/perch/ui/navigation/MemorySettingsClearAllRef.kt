/*
 * Makes onClearAll on one memory settings view model callable as a zero-argument function value.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.memory.MemorySettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemorySettingsClearAllRef(viewModel: MemorySettingsViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        MemorySettingsViewModel::class.java,
        "onClearAll",
        "onClearAll()V",
        0,
    ),
    () -> Any? {
    /**
     * Forwards directly, with no confirmation step of its own.
     */
    override fun invoke() {
        (receiver as MemorySettingsViewModel).onClearAll()
    }
}
