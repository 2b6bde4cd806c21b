/*
 * String constants naming the system and custom time modes.
 */
package cn.norberio.perch.data.model

object TimeMode {
    const val SYSTEM = "system"
    const val CUSTOM = "custom"
}
