/*
 * Flow collector that appends every Delta text to the shared builder in arrival order, while each
 * Usage overwrites the previous one so only the last survives. The caller owns both holders and
 * reads them after collection ends.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.network.ChatStreamEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * complete 收集流事件：累加 delta、记录最新 usage；其它事件忽略。
 */
internal class CompleteCollector(
    private val builder: StringBuilder,
    private val usage: Ref.ObjectRef<ChatStreamEvent.Usage?>,
) : FlowCollector<ChatStreamEvent> {
    override suspend fun emit(value: ChatStreamEvent) {
        when (value) {
            is ChatStreamEvent.Delta -> builder.append(value.text)
            is ChatStreamEvent.Usage -> usage.element = value
            else -> Unit
        }
    }
}
