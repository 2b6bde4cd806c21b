package cn.norberio.perch.ui.settings

/**
 * Settings category with a display [title] and a [code].
 */
internal enum class SettingsCategory(val title: String, val code: String) {
    /**
     * Each code equals its constant name. The title is the label shown to the user.
     */
    APPEARANCE("外观", "APPEARANCE"),
    DIALOGUE("对话", "DIALOGUE"),
    SOUND("声音", "SOUND"),
    DATA("数据", "DATA"),
    UPDATE("软件更新", "UPDATE"),
    ABOUT("关于", "ABOUT"),
}
