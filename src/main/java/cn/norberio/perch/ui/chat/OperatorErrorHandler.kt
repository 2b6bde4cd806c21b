/*
 * Swallows operator flow errors: nothing is logged and nothing is emitted to the collector.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.model.Operator
import kotlinx.coroutines.flow.FlowCollector

internal class OperatorErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<Operator?>,
        e: Throwable,
    ) {
        // 读取失败时静默忽略
    }
}
