/*
 * Models import progress as one of four states; Running carries done and total counts.
 */
package cn.norberio.perch.data.model

sealed interface ImportState {
    data object Idle : ImportState
    data class Running(val done: Int, val total: Int) : ImportState
    data object Done : ImportState
    data class Failed(val message: String) : ImportState
}
