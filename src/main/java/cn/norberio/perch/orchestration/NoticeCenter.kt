/*
 * Fetches a notice once and exposes it to observers as a StateFlow. requestOnce waits briefly,
 * then fetches on the IO dispatcher for the current update channel. A failure is dropped without a
 * notice. A fetched notice is published only when its timestamp differs from the muted one.
 * dismiss clears the notice and can record its timestamp, so later fetches of the same notice stay
 * hidden.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.network.NoticeData
import cn.norberio.perch.network.UpdateClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 一次性拉取通知 —— **静默失败**：任何异常都回落为不弹。
 * 弹与否取决于 [SettingsStore.mutedNoticeTs] 是否等于本条时间戳；延时一小段再拉。
 */
class NoticeCenter(
    private val client: UpdateClient,
    private val appScope: CoroutineScope,
) {
    private val _notice = MutableStateFlow<NoticeData?>(null)
    val notice: StateFlow<NoticeData?> = _notice.asStateFlow()

    private var requested = false

    fun requestOnce(delayMs: Long = STARTUP_DELAY_MS) {
        // The flag is set before the launch, so a repeat call returns even if the first fetch
        // failed.
        if (requested) return
        requested = true
        appScope.launch {
            delay(delayMs)
            val channel = SettingsStore.updateChannel.value
            val data = withContext(Dispatchers.IO) {
                // Any error becomes null, and the elvis return ends the coroutine with the state
                // left null.
                try { client.fetchNotice(channel) } catch (_: Throwable) { null }
            } ?: return@launch
            if (SettingsStore.mutedNoticeTs() != data.epochSeconds) {
                _notice.value = data
            }
        }
    }

    /** 清除当前通知；[mute]=true 时记下本条时间戳，不再弹出。 */
    fun dismiss(mute: Boolean) {
        val current = _notice.value
        // With no current notice nothing is muted, but the value is cleared either way.
        if (mute && current != null) {
            SettingsStore.muteNotice(current.epochSeconds)
        }
        _notice.value = null
    }

    private companion object {
        const val STARTUP_DELAY_MS = 1500L
    }
}
