/*
 * Pairs a skin key with its image path, which is null when the operator has no image for that key.
 */
package cn.norberio.perch.ui.profile

data class SkinItem(val key: String, val imagePath: String?)
