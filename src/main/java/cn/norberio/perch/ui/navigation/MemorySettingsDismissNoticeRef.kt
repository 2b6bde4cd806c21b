/*
 * Exposes onDismissNotice of a memory settings view model as a no-argument callback bound to that
 * instance.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.memory.MemorySettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemorySettingsDismissNoticeRef(viewModel: MemorySettingsViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        MemorySettingsViewModel::class.java,
        "onDismissNotice",
        "onDismissNotice()V",
        0,
    ),
    () -> Any? {
    /**
     * This uses the same method name as the deleted-messages variant, but the owner class passed
     * to the superclass differs, which keeps the two references apart.
     */
    override fun invoke() {
        (receiver as MemorySettingsViewModel).onDismissNotice()
    }
}
