/*
 * Exposes onDismissNotice of a world book view model as a zero-argument callback, with that
 * instance as receiver.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.worldbook.WorldBookViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class WorldBookDismissNoticeRef(viewModel: WorldBookViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        WorldBookViewModel::class.java,
        "onDismissNotice",
        "onDismissNotice()V",
        0,
    ),
    () -> Any? {
    /**
     * Only forwards the call; the cast matches the receiver stored by the constructor.
     */
    override fun invoke() {
        (receiver as WorldBookViewModel).onDismissNotice()
    }
}
