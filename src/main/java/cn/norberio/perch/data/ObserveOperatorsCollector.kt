/*
 * Converts each emitted list of operator entities into summaries ordered by Chinese name, compares
 * them through the repository's pinyin index, and emits the ordered list downstream.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.model.OperatorSummary
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOperatorsCollector(private val collector: FlowCollector<List<OperatorSummary>>, private val repository: OperatorRepository) :
    FlowCollector<List<OperatorEntity>> {

    override suspend fun emit(value: List<OperatorEntity>) {
        // The sequence is lazy, so mapping and sorting only run when toList materializes it.
        val mapped = value.asSequence().map { it.toSummary() }
        // Order by Chinese name using the pinyin index.
        val sorted = mapped.sortedWith {
                a: OperatorSummary, b: OperatorSummary ->
            repository.pinyinIndex.compareNames(
                a.nameCn,
                b.nameCn,
            )
        }
        val ordered = sorted.toList()
        collector.emit(ordered)
    }
}
