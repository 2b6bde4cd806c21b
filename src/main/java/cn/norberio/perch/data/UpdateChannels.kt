/*
 * Reduces any stored update-channel string to one of two known values.
 */
package cn.norberio.perch.data

object UpdateChannels {
    const val STABLE = "stable"
    const val BETA = "beta"

    /**
     * Only an exact "beta" stays beta; null, "Beta" and anything else become stable.
     */
    fun normalize(raw: String?): String = when (raw) {
        BETA -> BETA
        else -> STABLE
    }
}
