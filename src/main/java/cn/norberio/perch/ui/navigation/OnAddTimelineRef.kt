/*
 * No-argument callback bound to one view model's onAddTimeline; arity 0 and descriptor ()V must
 * agree with Function0.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnAddTimelineRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(0, receiver, CustomOperatorEditorViewModel::class.java, "onAddTimeline", "onAddTimeline()V", 0),
    Function0<Any?> {
    /**
     * Each call forwards straight through with no state of its own.
     */
    override fun invoke(): Unit = (receiver as CustomOperatorEditorViewModel).onAddTimeline()
}
