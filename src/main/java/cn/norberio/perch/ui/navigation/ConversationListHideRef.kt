/*
 * Packages the conversation list view model's onHide, bound to one instance, as a one-argument
 * String callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.conversations.ConversationListViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConversationListHideRef(viewModel: ConversationListViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        ConversationListViewModel::class.java,
        "onHide",
        "onHide(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * Casts the stored receiver back to the view model and forwards the string unchanged.
     */
    override fun invoke(
        p1: String,
    ) {
        (receiver as ConversationListViewModel).onHide(p1)
    }
}
