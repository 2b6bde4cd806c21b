/*
 * One-argument callback that routes a reply length level to onReplyLengthLevelChange on the bound
 * view model.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnReplyLengthLevelChangeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(1, receiver, CustomOperatorEditorViewModel::class.java, "onReplyLengthLevelChange", "onReplyLengthLevelChange(I)V", 0),
    Function1<Int, Any?> {
    /**
     * The level arrives as an Int, matching the (I)V descriptor, and is forwarded unchanged.
     */
    override fun invoke(level: Int) = (receiver as CustomOperatorEditorViewModel).onReplyLengthLevelChange(level)
}
