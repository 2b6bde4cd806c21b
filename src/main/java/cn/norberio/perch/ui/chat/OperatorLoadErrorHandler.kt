/*
 * Logs an operator profile load failure to ChatLogStore as an error. A null exception message
 * appears as null in the text.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.model.Operator
import kotlinx.coroutines.flow.FlowCollector

internal class OperatorLoadErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<Operator?>,
        e: Throwable,
    ) {
        ChatLogStore.append(ChatLogStore.Kind.ERROR, "干员档案读取失败：${e.message}")
    }
}
