package cn.norberio.perch.ui.chat

/**
 * ERROR entries are UI-only; stored records map only to USER or ASSISTANT. TIME entries are
 * UI-only dividers whose text is the time label.
 */
enum class UiRole {
    USER,
    ASSISTANT,
    ERROR,
    TIME,
}
