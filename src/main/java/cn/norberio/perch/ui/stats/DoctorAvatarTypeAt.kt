/*
 * Maps a grid index to the content type reported for that index's avatar path.
 */
package cn.norberio.perch.ui.stats

private class DoctorAvatarTypeAt(
    private val contentType: (item: String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
