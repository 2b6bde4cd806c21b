/*
 * Orders memory entities so that heavier weights come first.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.MemoryEntity
import kotlin.comparisons.compareValues

private class ByWeightDescending1 : Comparator<MemoryEntity> {
    /**
     * Passing b before a reverses the natural ascending order.
     */
    override fun compare(a: MemoryEntity, b: MemoryEntity): Int = compareValues(b.weight, a.weight)
}
