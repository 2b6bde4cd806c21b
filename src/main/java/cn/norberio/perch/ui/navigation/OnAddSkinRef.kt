/*
 * Wraps onAddSkin on one fixed view model as a no-argument callback object that also carries
 * reflection metadata.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnAddSkinRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(0, receiver, CustomOperatorEditorViewModel::class.java, "onAddSkin", "onAddSkin()V", 0),
    Function0<Any?> {
    /**
     * The cast holds because the constructor accepts only that view model.
     */
    override fun invoke(): Unit = (receiver as CustomOperatorEditorViewModel).onAddSkin()
}
