package cn.norberio.perch.ui.components

import android.content.Context

import cn.norberio.perch.data.WorldviewConfig

import java.io.File

/**
 * Resolves an operator avatar/illustration path to a Coil model.
 * - Values prefixed `local:` refer to an app-internal file under `filesDir`.
 * - All other values are passed through [WorldviewConfig.url].
 */
object OperatorImage {

    /** Coil model for [path]. */
    fun resolve(path: String, context: Context): Any =
        if (path.startsWith("local:")) File(context.filesDir, path.removePrefix("local:"))
        else WorldviewConfig.url(path)

    /**
     * Null counts as not local. This uses the same case-sensitive `local:` prefix test as resolve.
     */
    fun isLocal(path: String?): Boolean = path != null && path.startsWith("local:")
}
