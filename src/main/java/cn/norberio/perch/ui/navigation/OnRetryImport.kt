/*
 * Forwards each no-argument call to the operator list view model's onRetryImport.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.operators.OperatorListViewModel

internal class OnRetryImport(private val viewModel: OperatorListViewModel) : () -> Unit {
        override fun invoke() = viewModel.onRetryImport()
    }
