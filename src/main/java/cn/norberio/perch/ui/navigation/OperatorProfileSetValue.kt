/*
 * Adapts OperatorProfileViewModel.onSetValue to a (List<String>, Any?) -> Unit callback; non-null
 * values pass unchanged, so onSetValue never gets Kotlin null from here.
 */
package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel
import org.json.JSONObject

internal class OperatorProfileSetValue(
    private val viewModel: OperatorProfileViewModel,
) : (List<String>, Any?) -> Unit {
    override fun invoke(
        path: List<String>,
        value: Any?,
    ) {
        // A cleared value is written as JSON null.
        viewModel.onSetValue(path = path, value = value ?: JSONObject.NULL)
    }
}
