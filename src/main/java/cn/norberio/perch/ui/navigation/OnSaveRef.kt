/*
 * No-argument callback bound to one view model's onSave.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnSaveRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(0, receiver, CustomOperatorEditorViewModel::class.java, "onSave", "onSave()V", 0),
    Function0<Any?> {
    /**
     * Each invocation calls onSave once on the receiver captured at construction.
     */
    override fun invoke(): Unit = (receiver as CustomOperatorEditorViewModel).onSave()
}
