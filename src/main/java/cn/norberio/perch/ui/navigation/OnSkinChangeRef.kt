/*
 * Three-argument callback that passes a skin row index, the SkinField being edited and its new
 * text to onSkinChange on the bound view model.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import cn.norberio.perch.ui.customoperator.SkinField
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnSkinChangeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(3, receiver, CustomOperatorEditorViewModel::class.java, "onSkinChange", "onSkinChange(ILcn/norberio/perch/ui/customoperator/SkinField;Ljava/lang/String;)V", 0),
    Function3<Int, SkinField, String, Any?> {
    /**
     * Parameter order must match the descriptor: int, then SkinField, then String.
     */
    override fun invoke(index: Int, field: SkinField, value: String) =
        (receiver as CustomOperatorEditorViewModel).onSkinChange(index, field, value)
}
