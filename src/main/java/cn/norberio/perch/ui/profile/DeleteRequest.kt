/*
 * Value pair of a string path and an index; equality compares both.
 */
package cn.norberio.perch.ui.profile

data class DeleteRequest(val path: List<String>, val index: Int)
