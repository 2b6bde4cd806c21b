/*
 * Wraps onRemoveRelation on one view model as an (Int) -> Any? callback that takes the index of
 * the relation to remove.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnRemoveRelationRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(1, receiver, CustomOperatorEditorViewModel::class.java, "onRemoveRelation", "onRemoveRelation(I)V", 0),
    Function1<Int, Any?> {
    /**
     * Descriptor (I)V: one primitive int and no return value.
     */
    override fun invoke(index: Int) = (receiver as CustomOperatorEditorViewModel).onRemoveRelation(index)
}
