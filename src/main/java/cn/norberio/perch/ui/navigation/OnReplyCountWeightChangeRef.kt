/*
 * Wraps onReplyCountWeightChange of one fixed view model as a (Float) -> Any? callback for the
 * reply count weight.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnReplyCountWeightChangeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(1, receiver, CustomOperatorEditorViewModel::class.java, "onReplyCountWeightChange", "onReplyCountWeightChange(F)V", 0),
    Function1<Float, Any?> {
    /**
     * Descriptor (F)V: one primitive float, forwarded without any range check.
     */
    override fun invoke(weight: Float) = (receiver as CustomOperatorEditorViewModel).onReplyCountWeightChange(weight)
}
