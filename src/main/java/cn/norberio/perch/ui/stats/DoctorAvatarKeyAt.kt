/*
 * Maps a grid index to the key computed from that index's avatar path.
 */
package cn.norberio.perch.ui.stats

private class DoctorAvatarKeyAt(
    private val key: (item: String) -> Any,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
