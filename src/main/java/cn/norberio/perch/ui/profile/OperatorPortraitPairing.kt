package cn.norberio.perch.ui.profile

import cn.norberio.perch.data.local.OperatorPortraitEntity
import cn.norberio.perch.data.model.Operator

/**
 * Zips the two inputs unchanged; a null operator passes through so the downstream updater can
 * report it.
 */
internal class OperatorPortraitPairing {
    // Combines the operator and its stored portraits into a single pair.
    suspend operator fun invoke(
        operator: Operator?,
        portraits: List<OperatorPortraitEntity>,
    ): Pair<Operator?, List<OperatorPortraitEntity>> = operator to portraits
}
