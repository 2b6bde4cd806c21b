/*
 * Turns onClearSelection on one deleted-messages view model into a no-argument callback, with
 * arity 0 and the bound instance as receiver.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.DeletedMessagesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeletedMessagesClearSelectionRef(viewModel: DeletedMessagesViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        DeletedMessagesViewModel::class.java,
        "onClearSelection",
        "onClearSelection()V",
        0,
    ),
    () -> Any? {
    /**
     * No state is kept here beyond the receiver held by the superclass.
     */
    override fun invoke() {
        (receiver as DeletedMessagesViewModel).onClearSelection()
    }
}
