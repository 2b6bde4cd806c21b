/*
 * String values for where a lore entry is injected into the prompt.
 */
package cn.norberio.perch.data.local

/**
 * 世界书条目在最终 prompt 中的注入位置
 */
object LorePosition {
    const val PREFIX: String = "prefix"
    const val SUFFIX: String = "suffix"
}
