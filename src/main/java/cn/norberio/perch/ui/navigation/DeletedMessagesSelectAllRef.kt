/*
 * Adapts onSelectAll of a deleted-messages view model into a plain no-argument callback bound to
 * that instance.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.DeletedMessagesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeletedMessagesSelectAllRef(viewModel: DeletedMessagesViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        DeletedMessagesViewModel::class.java,
        "onSelectAll",
        "onSelectAll()V",
        0,
    ),
    () -> Any? {
    /**
     * The declared Any? result is satisfied by Unit here.
     */
    override fun invoke() {
        (receiver as DeletedMessagesViewModel).onSelectAll()
    }
}
