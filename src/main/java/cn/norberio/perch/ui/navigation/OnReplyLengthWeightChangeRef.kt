/*
 * Bound reference that exposes the view model's onReplyLengthWeightChange as a callback taking the
 * reply length weight.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnReplyLengthWeightChangeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(1, receiver, CustomOperatorEditorViewModel::class.java, "onReplyLengthWeightChange", "onReplyLengthWeightChange(F)V", 0),
    Function1<Float, Any?> {
    /**
     * Float in and Unit out, as descriptor (F)V states; no validation happens here.
     */
    override fun invoke(weight: Float) = (receiver as CustomOperatorEditorViewModel).onReplyLengthWeightChange(weight)
}
