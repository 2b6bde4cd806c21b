/*
 * Binds the memory settings view model's onSummarizeNow as a zero-argument callback to the
 * instance passed in.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.memory.MemorySettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemorySettingsSummarizeNowRef(viewModel: MemorySettingsViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        MemorySettingsViewModel::class.java,
        "onSummarizeNow",
        "onSummarizeNow()V",
        0,
    ),
    () -> Any? {
    /**
     * Calls the view model on the calling thread, with no dispatch of its own.
     */
    override fun invoke() {
        (receiver as MemorySettingsViewModel).onSummarizeNow()
    }
}
