/*
 * Pairs search hits with a flag marking a truncated hit list.
 */
package cn.norberio.perch.data.model

data class MessageSearchResult(
    val hits: List<MessageHit>,
    val truncated: Boolean
)
