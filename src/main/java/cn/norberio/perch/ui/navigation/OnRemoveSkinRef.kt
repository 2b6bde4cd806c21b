/*
 * Bound one-argument reference that delivers a skin index to the view model's onRemoveSkin.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnRemoveSkinRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(1, receiver, CustomOperatorEditorViewModel::class.java, "onRemoveSkin", "onRemoveSkin(I)V", 0),
    Function1<Int, Any?> {
    /**
     * The Int is passed unchanged; no range check happens here.
     */
    override fun invoke(index: Int) = (receiver as CustomOperatorEditorViewModel).onRemoveSkin(index)
}
