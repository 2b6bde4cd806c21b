package cn.norberio.perch.ui.stats

import cn.norberio.perch.data.PerchStats
import cn.norberio.perch.data.Persona

/** Presentation state for the stats screen. */
data class StatsUiState(
    val stats: PerchStats = PerchStats(0, 0, 0, 0, 0),
    val doctorAvatar: String? = null,
    val doctorAvatarPaths: List<String> = emptyList(),
    val hasProvider: Boolean = false,
    val isWorking: Boolean = false,
    /** Feedback message for the user, if any. */
    val notice: String? = null,
    // Persona switcher: available personas and the active one.
    val personas: List<Persona> = emptyList(),
    val activePersona: Persona? = null,
    /** Non-null → a switch to this persona is pending. */
    val pendingSwitchId: String? = null,
    val personaError: String? = null,
) {
    /** True when no provider is configured. */
    val isMockMode get() = !hasProvider
}
