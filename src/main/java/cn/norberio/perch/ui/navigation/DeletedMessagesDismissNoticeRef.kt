/*
 * Exposes the deleted-messages view model's onDismissNotice as a no-argument callback tied to the
 * instance passed in.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.DeletedMessagesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeletedMessagesDismissNoticeRef(viewModel: DeletedMessagesViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        DeletedMessagesViewModel::class.java,
        "onDismissNotice",
        "onDismissNotice()V",
        0,
    ),
    () -> Any? {
    /**
     * The cast cannot fail, since the constructor stores that same view model as the receiver.
     */
    override fun invoke() {
        (receiver as DeletedMessagesViewModel).onDismissNotice()
    }
}
