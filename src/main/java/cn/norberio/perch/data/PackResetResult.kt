/*
 * Outcome of resetPack: restored name, unusable backup, or unknown id.
 */
package cn.norberio.perch.data

/** 恢复原档结果 */
sealed interface PackResetResult {
    data class Success(val nameCn: String) : PackResetResult
    data object NoBackup : PackResetResult
    data object NotFound : PackResetResult
}
