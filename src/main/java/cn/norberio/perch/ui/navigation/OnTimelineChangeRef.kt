/*
 * Three-argument callback that forwards a timeline row index, the TimelineField that changed and
 * its new text to onTimelineChange on the bound view model.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import cn.norberio.perch.ui.customoperator.TimelineField
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnTimelineChangeRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(3, receiver, CustomOperatorEditorViewModel::class.java, "onTimelineChange", "onTimelineChange(ILcn/norberio/perch/ui/customoperator/TimelineField;Ljava/lang/String;)V", 0),
    Function3<Int, TimelineField, String, Any?> {
    /**
     * The receiver is the view model given to the constructor, so this cast cannot fail.
     */
    override fun invoke(index: Int, field: TimelineField, value: String) =
        (receiver as CustomOperatorEditorViewModel).onTimelineChange(index, field, value)
}
