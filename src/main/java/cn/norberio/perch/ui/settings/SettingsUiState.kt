/*
 * Holds the settings screen's values as one immutable snapshot, with a default for each field that
 * is not supplied.
 */
package cn.norberio.perch.ui.settings

import cn.norberio.perch.data.ThemeMode

/**
 * As a data class, two states compare equal when every listed field matches.
 */
data class SettingsUiState(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val showReasoning: Boolean = false,
    val extraScene: Boolean = false,
    val dictRetrieval: Boolean = true,
    val soundEnabled: Boolean = false,
    val updateChannel: String = "stable",
    val autoUpdate: Boolean = false,
    val iconStyle: String = "default",
    val providerCount: Int = 0,
    val notice: String? = null,
)
