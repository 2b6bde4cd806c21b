/*
 * Bound reference that turns the view model's onDismissNotice into a no-argument callback.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnDismissNoticeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(0, receiver, CustomOperatorEditorViewModel::class.java, "onDismissNotice", "onDismissNotice()V", 0),
    Function0<Any?> {
    /**
     * Reads the receiver stored by FunctionReferenceImpl, calls the method and returns Unit.
     */
    override fun invoke(): Unit = (receiver as CustomOperatorEditorViewModel).onDismissNotice()
}
