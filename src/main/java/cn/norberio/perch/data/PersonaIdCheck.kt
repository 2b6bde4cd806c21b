/*
 * Outcomes of checking a candidate persona ID; only Duplicated carries a message naming the
 * conflict.
 */
package cn.norberio.perch.data

/** 新人格 ID 的校验结果。 */
sealed interface PersonaIdCheck {
    data object Ok : PersonaIdCheck

    data object BadFormat : PersonaIdCheck

    data object Empty : PersonaIdCheck

    data object Reserved : PersonaIdCheck

    data class Duplicated(
        val message: String,
    ) : PersonaIdCheck
}
