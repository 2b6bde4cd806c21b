/*
 * Backs the settings screen with a single StateFlow of SettingsUiState. Each handler writes the
 * new value to SettingsStore first and then mirrors it into _state, so the store keeps the saved
 * value and the screen reads the copy. The initial state is a snapshot of SettingsStore taken at
 * construction, and the provider count arrives later from a collector started in init. Backup
 * import runs in viewModelScope and reports its outcome through notice, which stays set until
 * onDismissNotice clears it.
 */
package cn.norberio.perch.ui.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.AppIcons
import cn.norberio.perch.data.BackupService
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.ThemeMode
import cn.norberio.perch.data.UpdateChannels
import cn.norberio.perch.orchestration.AppIconManager
import cn.norberio.perch.orchestration.UiSoundPlayer
import cn.norberio.perch.orchestration.UpdateCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 设置中心 ViewModel：主题、回复设置、备份导入与检查更新。
 */
class SettingsViewModel(
    private val providerRepository: ProviderRepository,
    private val backupService: BackupService,
    private val updateCoordinator: UpdateCoordinator,
    private val soundPlayer: UiSoundPlayer,
    private val context: Context
) : ViewModel() {

    /**
     * Seeded from SettingsStore's current values; fields not listed here keep their
     * SettingsUiState defaults until a handler or collector sets them.
     */
    private val _state = MutableStateFlow(
        SettingsUiState(
            themeMode = SettingsStore.theme.value,
            showReasoning = SettingsStore.showReasoning.value,
            extraScene = SettingsStore.extraScene.value,
            dictRetrieval = SettingsStore.dictRetrieval.value,
            soundEnabled = SettingsStore.soundEnabled.value,
            updateChannel = SettingsStore.updateChannel.value,
            autoUpdate = SettingsStore.autoUpdate.value,
            iconStyle = SettingsStore.iconStyle.value
        )
    )
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        // This collector lives as long as viewModelScope. Each emission from the repository
        // replaces only providerCount and leaves the other fields as they are.
        viewModelScope.launch {
            providerRepository.observeAll().collect { providers ->
                _state.update { it.copy(providerCount = providers.size) }
            }
        }
    }

    fun onThemeChange(mode: ThemeMode) {
        SettingsStore.setTheme(mode)
        _state.update { it.copy(themeMode = mode) }
    }

    fun onToggleShowReasoning(enabled: Boolean) {
        SettingsStore.setShowReasoning(enabled)
        _state.update { it.copy(showReasoning = enabled) }
        // The cue follows the new value: enabling plays TOGGLE_ON and disabling plays TOGGLE_OFF.
        soundPlayer.play(if (enabled) UiSoundPlayer.Cue.TOGGLE_ON else UiSoundPlayer.Cue.TOGGLE_OFF)
    }

    fun onToggleExtraScene(enabled: Boolean) {
        SettingsStore.setExtraScene(enabled)
        _state.update { it.copy(extraScene = enabled) }
        soundPlayer.play(if (enabled) UiSoundPlayer.Cue.TOGGLE_ON else UiSoundPlayer.Cue.TOGGLE_OFF)
    }

    fun onToggleDictRetrieval(enabled: Boolean) {
        SettingsStore.setDictRetrieval(enabled)
        _state.update { it.copy(dictRetrieval = enabled) }
        soundPlayer.play(if (enabled) UiSoundPlayer.Cue.TOGGLE_ON else UiSoundPlayer.Cue.TOGGLE_OFF)
    }

    fun onToggleSound(enabled: Boolean) {
        SettingsStore.setSoundEnabled(enabled)
        _state.update { it.copy(soundEnabled = enabled) }
        // A cue plays only when sound is turned on, so turning it off makes no sound.
        if (enabled) soundPlayer.play(UiSoundPlayer.Cue.TOGGLE_ON)
    }

    /** 切换版本检查渠道并立即持久化。 */
    fun onUpdateChannelChange(channel: String) {
        // The normalized channel, not the raw argument, is both stored and shown, so the UI and
        // SettingsStore hold the same string.
        val normalized = UpdateChannels.normalize(channel)
        SettingsStore.setUpdateChannel(normalized)
        _state.update { it.copy(updateChannel = normalized) }
    }

    fun onToggleAutoUpdate(enabled: Boolean) {
        SettingsStore.setAutoUpdate(enabled)
        _state.update { it.copy(autoUpdate = enabled) }
    }

    /** 切换应用桌面图标风格并立即生效。 */
    fun onIconStyleChange(style: String) {
        val normalized = AppIcons.normalize(style)
        SettingsStore.setIconStyle(normalized)
        _state.update { it.copy(iconStyle = normalized) }
        // The icon is switched after persisting, using the same normalized style that was saved.
        AppIconManager.apply(context, normalized)
    }

    /** 手动「检查更新」：按当前保存的渠道交给更新协调器。 */
    fun onCheckUpdate() {
        // The channel is read from SettingsStore rather than _state; onUpdateChannelChange writes
        // both at once, so they match.
        updateCoordinator.check(
            channel = SettingsStore.updateChannel.value,
            manual = true
        )
    }

    fun onImport(uri: Uri) {
        viewModelScope.launch {
            try {
                val result = backupService.import(uri)

                // Only non-zero counts are listed, and personas appear only when there are more
                // than one. For example, chatCount 3 with settingImported true gives "已导入：聊天记录 3
                // 个会话、设置。".
                val parts = buildList {
                    if (result.chatCount > 0) add("聊天记录 ${result.chatCount} 个会话")
                    if (result.memoryCharacterCount > 0) add("记忆 ${result.memoryCharacterCount} 名干员")
                    if (result.personaCount > 1) add("人格 ${result.personaCount} 个")
                    if (result.settingImported) add("设置")
                    if (result.customAdded > 0) add("自定义干员 ${result.customAdded} 名")
                    if (result.customSkipped > 0) add("跳过同名自定义干员 ${result.customSkipped} 名")
                }
                val prefix = if (parts.isEmpty()) "备份包没有可导入的数据。"
                else "已导入：${parts.joinToString("、")}。"
                // When no provider was imported this note is empty, and the blank filter below
                // drops it, so the notice is the prefix alone.
                val providerNote = if (result.providerImported) {
                    "模型配置已导入，API Key 已清空；请到模型设置中重新填写并保存。"
                } else ""
                // Theme, showReasoning and extraScene are re-read from SettingsStore because the
                // import may have changed the stored values.
                _state.update {
                    it.copy(
                        notice = listOf(prefix, providerNote)
                            .filter { s -> s.isNotBlank() }
                            .joinToString(" "),
                        themeMode = SettingsStore.theme.value,
                        showReasoning = SettingsStore.showReasoning.value,
                        extraScene = SettingsStore.extraScene.value
                    )
                }
            } catch (e: Exception) {
                // Any Exception becomes a notice; a null message falls back to "未知错误".
                _state.update { it.copy(notice = "导入失败：${e.message ?: "未知错误"}") }
            }
        }
    }

    fun onDismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    /**
     * Any type string other than the three listed, including unknown ones, maps to "设置".
     */
    private fun typeLabel(type: String): String = when (type) {
        "chat" -> "聊天记录"
        "memory" -> "干员记忆"
        "custom" -> "自定义干员"
        else -> "设置"
    }
}
