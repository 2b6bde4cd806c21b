/*
 * Turns a memory settings view model's onSave into a zero-argument callback bound to that
 * instance.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.memory.MemorySettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemorySettingsSaveRef(viewModel: MemorySettingsViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        MemorySettingsViewModel::class.java,
        "onSave",
        "onSave()V",
        0,
    ),
    () -> Any? {
    /**
     * Nothing is saved here; the call only reaches onSave.
     */
    override fun invoke() {
        (receiver as MemorySettingsViewModel).onSave()
    }
}
