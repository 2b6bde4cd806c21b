/*
 * Wraps the deleted-messages view model's onToggle as a String callback, bound to the instance
 * given at construction.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.DeletedMessagesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeletedMessagesToggleRef(viewModel: DeletedMessagesViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        DeletedMessagesViewModel::class.java,
        "onToggle",
        "onToggle(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * The string goes to onToggle without checks, so an empty one reaches it too.
     */
    override fun invoke(
        p1: String,
    ) {
        (receiver as DeletedMessagesViewModel).onToggle(p1)
    }
}
