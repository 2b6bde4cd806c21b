/*
 * Two-argument callback that sends an EditorField and its new string value to onTextChange on the
 * bound CustomOperatorEditorViewModel.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import cn.norberio.perch.ui.customoperator.EditorField
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnTextChangeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(2, receiver, CustomOperatorEditorViewModel::class.java, "onTextChange", "onTextChange(Lcn/norberio/perch/ui/customoperator/EditorField;Ljava/lang/String;)V", 0),
    Function2<EditorField, String, Any?> {
    /**
     * Arity 2 and the descriptor's two parameters match invoke; values are forwarded without
     * checks.
     */
    override fun invoke(field: EditorField, value: String) =
        (receiver as CustomOperatorEditorViewModel).onTextChange(field, value)
}
