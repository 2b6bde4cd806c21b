package cn.norberio.perch.ui.chat

/**
 * ERROR entries are UI-only; stored records map only to USER or ASSISTANT.
 */
enum class UiRole {
    USER,
    ASSISTANT,
    ERROR,
}
