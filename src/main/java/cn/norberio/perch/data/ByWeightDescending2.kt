/*
 * Sorts memory entities with the largest weight first.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.MemoryEntity
import kotlin.comparisons.compareValues

private class ByWeightDescending2 : Comparator<MemoryEntity> {
    /**
     * Arguments are compared as (b, a), which inverts the ascending result.
     */
    override fun compare(a: MemoryEntity, b: MemoryEntity): Int = compareValues(b.weight, a.weight)
}
