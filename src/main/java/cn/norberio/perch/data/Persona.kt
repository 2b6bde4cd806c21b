/*
 * Immutable persona record holding its name, dbFile, creation time and sort order.
 */
package cn.norberio.perch.data

data class Persona(
    val id: String,
    val name: String,
    val dbFile: String,
    val createdAt: Long,
    val sortOrder: Int,
)
