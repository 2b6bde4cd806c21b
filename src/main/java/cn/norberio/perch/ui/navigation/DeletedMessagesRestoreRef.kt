/*
 * Holds one deleted-messages view model and runs its onRestore whenever this zero-argument
 * function is invoked.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.DeletedMessagesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeletedMessagesRestoreRef(viewModel: DeletedMessagesViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        DeletedMessagesViewModel::class.java,
        "onRestore",
        "onRestore()V",
        0,
    ),
    () -> Any? {
    /**
     * Each call reaches the view model again, and nothing is cached or debounced here.
     */
    override fun invoke() {
        (receiver as DeletedMessagesViewModel).onRestore()
    }
}
