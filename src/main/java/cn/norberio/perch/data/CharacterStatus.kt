/*
 * Holds mood and status text plus a trust score that defaults to zero.
 */
package cn.norberio.perch.data

data class CharacterStatus(
    val mood: String,
    val status: String,
    val trust: Int = 0,
)
