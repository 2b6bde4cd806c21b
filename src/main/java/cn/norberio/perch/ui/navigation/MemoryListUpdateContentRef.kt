/*
 * Binds onUpdateContent of a memory list view model into a callback that takes a Long followed by
 * a String.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.memory.MemoryListViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemoryListUpdateContentRef(viewModel: MemoryListViewModel) :
    FunctionReferenceImpl(
        2,
        viewModel,
        MemoryListViewModel::class.java,
        "onUpdateContent",
        "onUpdateContent(JLjava/lang/String;)V",
        0,
    ),
    (Long, String) -> Any? {
    /**
     * Order matters: p1 is the Long and p2 the String, as in the JVM signature given to the
     * superclass.
     */
    override fun invoke(
        p1: Long,
        p2: String,
    ) {
        (receiver as MemoryListViewModel).onUpdateContent(p1, p2)
    }
}
