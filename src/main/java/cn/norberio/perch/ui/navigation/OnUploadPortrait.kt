/*
 * Passes each Uri unchanged to the profile view model's onUploadPortrait handler, without reading
 * it.
 */
package cn.norberio.perch.ui.navigation

import android.net.Uri

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

internal class OnUploadPortrait(private val viewModel: OperatorProfileViewModel) : (Uri) -> Unit {
            override fun invoke(uri: Uri) = viewModel.onUploadPortrait(uri)
        }
