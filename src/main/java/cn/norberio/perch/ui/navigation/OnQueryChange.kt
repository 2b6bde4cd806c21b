/*
 * Forwards each query string unchanged to the operator list view model's onQueryChange, returning
 * nothing.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.operators.OperatorListViewModel

internal class OnQueryChange(private val viewModel: OperatorListViewModel) : (String) -> Unit {
        override fun invoke(query: String) {
            viewModel.onQueryChange(query)
        }
    }
