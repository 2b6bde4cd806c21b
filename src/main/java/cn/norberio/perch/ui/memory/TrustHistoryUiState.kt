/*
 * Trust value with its event list, defaulting to zero and empty.
 */
package cn.norberio.perch.ui.memory

import cn.norberio.perch.data.TrustEvent

data class TrustHistoryUiState(
    val trust: Int = 0,
    val events: List<TrustEvent> = emptyList()
)
