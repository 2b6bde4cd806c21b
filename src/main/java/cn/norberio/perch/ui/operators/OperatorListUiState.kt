/*
 * Holds the operator screen's state: the filtered operators, the raw query, the import status, a
 * loading flag and the section start indices.
 */
package cn.norberio.perch.ui.operators

import cn.norberio.perch.data.model.ImportState
import cn.norberio.perch.data.model.OperatorSummary

/**
 * With the defaults, the state reads as loading with no operators.
 */
data class OperatorListUiState(
    val operators: List<OperatorSummary> = emptyList(),
    val query: String = "",
    val importState: ImportState = ImportState.Idle,
    val isLoading: Boolean = true,
    /** 连续同首字母的分组及其在 [operators] 中的起始下标。 */
    val sections: List<OperatorSection> = emptyList(),
)
