/*
 * Bound zero-argument function reference that lets a caller hold
 * CustomOperatorEditorViewModel.onAddRelation as a plain () -> Any? callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnAddRelationRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(0, receiver, CustomOperatorEditorViewModel::class.java, "onAddRelation", "onAddRelation()V", 0),
    Function0<Any?> {
    /**
     * Returns Unit; the descriptor ()V means no arguments and no return value.
     */
    override fun invoke(): Unit = (receiver as CustomOperatorEditorViewModel).onAddRelation()
}
