/*
 * String values for the status column of a message.
 */
package cn.norberio.perch.data.local

object MessageStatus {
    const val COMPLETE = "complete"
    const val STREAMING = "streaming"
    const val INTERRUPTED = "interrupted"
}
