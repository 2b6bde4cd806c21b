/*
 * Callback that forwards a new reply count to onReplyCountChange on the bound
 * CustomOperatorEditorViewModel.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnReplyCountChangeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(1, receiver, CustomOperatorEditorViewModel::class.java, "onReplyCountChange", "onReplyCountChange(I)V", 0),
    Function1<Int, Any?> {
    /**
     * Descriptor (I)V takes one int; no clamping or validation happens here.
     */
    override fun invoke(count: Int) = (receiver as CustomOperatorEditorViewModel).onReplyCountChange(count)
}
