/*
 * Navigates from the operator editor to the saved operator's profile once the editor state reports
 * a saved id.
 */
package cn.norberio.perch.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import cn.norberio.perch.ui.customoperator.CustomOperatorEditorUiState

@Composable
internal fun NavigateToSavedOperator(
    state: State<CustomOperatorEditorUiState>,
    navController: NavHostController
) {
    // Keying on savedOperatorId reruns the effect only when that id changes, and nothing happens
    // while the id is null.
    LaunchedEffect(state.value.savedOperatorId) {
        val operatorId = state.value.savedOperatorId ?: return@LaunchedEffect
        navController.navigate(Routes.profile(operatorId)) {
            // The inclusive pop removes the editor entry, so Back from the profile does not return
            // to the editor.
            popUpTo("custom-operator?operatorId={operatorId}") { inclusive = true }
        }
    }
}
