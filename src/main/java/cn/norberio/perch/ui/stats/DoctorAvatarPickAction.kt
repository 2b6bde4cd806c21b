/*
 * Click handler that passes its stored avatar path to onPick when invoked.
 */
package cn.norberio.perch.ui.stats

internal class DoctorAvatarPickAction(
    private val onPick: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() {
        onPick(path)
    }
}
