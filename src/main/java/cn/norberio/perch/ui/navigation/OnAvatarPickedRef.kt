/*
 * One-argument callback that passes a picked Uri to onAvatarPicked on the bound
 * CustomOperatorEditorViewModel.
 */
package cn.norberio.perch.ui.navigation

import android.net.Uri
import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single Uri parameter in the descriptor (Landroid/net/Uri;)V.
 */
internal class OnAvatarPickedRef(receiver: CustomOperatorEditorViewModel) :
    FunctionReferenceImpl(1, receiver, CustomOperatorEditorViewModel::class.java, "onAvatarPicked", "onAvatarPicked(Landroid/net/Uri;)V", 0),
    Function1<Uri, Any?> {
    override fun invoke(uri: Uri) = (receiver as CustomOperatorEditorViewModel).onAvatarPicked(uri)
}
