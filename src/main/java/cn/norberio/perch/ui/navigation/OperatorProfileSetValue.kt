package cn.norberio.perch.ui.navigation

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

/**
 * Forwards a key path and a value of any type, with no check of either.
 */
private class OperatorProfileSetValue(
    private val viewModel: OperatorProfileViewModel,
) : (List<String>, Any) -> Unit {
    override fun invoke(
        path: List<String>,
        value: Any,
    ) {
        viewModel.onSetValue(path = path, value = value)
    }
}
