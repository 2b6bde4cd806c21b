/*
 * Sealed result type whose three cases let callers match exhaustively with `when`, separating
 * success from two message-carrying failure cases.
 */
package cn.norberio.perch.data

/** Outcome of a custom operator operation. */
sealed interface CustomOperatorResult {
    data class Success(val entityId: String, val nameCn: String) : CustomOperatorResult
    data class Invalid(val message: String) : CustomOperatorResult
    data class Conflict(val message: String) : CustomOperatorResult
}
