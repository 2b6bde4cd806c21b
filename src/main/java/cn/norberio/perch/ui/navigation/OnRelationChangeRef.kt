/*
 * Three-argument callback that forwards a relation row index, the RelationField being edited and
 * its new text to onRelationChange on the bound view model.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import cn.norberio.perch.ui.customoperator.RelationField
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

// Editor 适配：绑定到 ViewModel 对应方法的函数引用
internal class OnRelationChangeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(3, receiver, CustomOperatorEditorViewModel::class.java, "onRelationChange", "onRelationChange(ILcn/norberio/perch/ui/customoperator/RelationField;Ljava/lang/String;)V", 0),
    Function3<Int, RelationField, String, Any?> {
    /**
     * The descriptor lists int, RelationField and String in the same order as invoke's parameters,
     * and they are passed through unchanged.
     */
    override fun invoke(index: Int, field: RelationField, value: String) =
        (receiver as CustomOperatorEditorViewModel).onRelationChange(index, field, value)
}
