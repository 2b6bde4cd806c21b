/*
 * Hands out the networked or mock reply source it was constructed with, both typed as ReplySource.
 */
package cn.norberio.perch.orchestration

class ReplyRouter(
    private val openAi: OpenAiReplySource,
    private val mock: MockReplySource,
) {
    fun openAi(): ReplySource = openAi

    fun mock(): ReplySource = mock
}
