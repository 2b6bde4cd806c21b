/*
 * The two composer mode strings, matching the literals ChatViewModel checks.
 */
package cn.norberio.perch.ui.chat

object ComposerMode {
    const val DIALOGUE = "dialogue"
    const val SCENE = "scene"
}
