package cn.norberio.perch.orchestration

/**
 * One persona’s prompt, kept as two separate parts.
 *
 *  - [head] is the leading part of the prompt.
 *  - [body] is the part that follows [head].
 */
data class PersonaPrompt(val head: String, val body: String) {

    /** True when neither part carries content. */
    fun isEmpty(): Boolean = head.isBlank() && body.isBlank()
}
