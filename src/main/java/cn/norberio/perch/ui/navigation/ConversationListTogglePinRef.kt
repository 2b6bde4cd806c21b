/*
 * Binds onTogglePin of a given conversation list view model into a two-argument callback that
 * takes a String and a Boolean.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.conversations.ConversationListViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConversationListTogglePinRef(viewModel: ConversationListViewModel) :
    FunctionReferenceImpl(
        2,
        viewModel,
        ConversationListViewModel::class.java,
        "onTogglePin",
        "onTogglePin(Ljava/lang/String;Z)V",
        0,
    ),
    (String, Boolean) -> Any? {
    /**
     * Both arguments pass through in the same order, matching the declared arity of 2.
     */
    override fun invoke(
        p1: String,
        p2: Boolean,
    ) {
        (receiver as ConversationListViewModel).onTogglePin(p1, p2)
    }
}
