/*
 * One scored dictionary match with title, category, excerpt and source.
 */
package cn.norberio.perch.data

data class DictionaryHit(
    val dictionary: String,
    val title: String,
    val category: String,
    val excerpt: String,
    val source: String,
    val score: Int,
)
