/*
 * Preloads one SoundPool sample per Cue at construction and plays them on demand while the sound
 * setting is on. soundIds maps each cue to the id that load returns, and play looks that id up and
 * fires one non-looping shot. release frees the pool's native resources.
 */
package cn.norberio.perch.orchestration

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.annotation.RawRes
import cn.norberio.perch.R
import cn.norberio.perch.data.SettingsStore

/**
 * 界面音效：用系统 [SoundPool] 播短音。
 *
 * 资源在初始化阶段一次性加载，播放时不再等待解码。
 * 音效用的是 [AudioAttributes.USAGE_ASSISTANCE_SONIFICATION]——系统里
 * 表示"人机交互/系统提示"的那一档。
 */
class UiSoundPlayer(context: Context) {
    /** 每条音效的语义。同一语义只对应一个 raw 资源。 */
    enum class Cue(
        @param:RawRes val resId: Int,
    ) {
        // —— 基础交互 ——
        TAP(R.raw.tap),
        TAP_SOFT(R.raw.tap_soft),
        TOGGLE_ON(R.raw.toggle_on),
        TOGGLE_OFF(R.raw.toggle_off),

        // —— 长按 / 确认类操作 ——
        LONG_PRESS(R.raw.long_press),
        COPY(R.raw.copy),

        // —— 破坏性操作 ——
        DELETE(R.raw.delete),

        // —— 导航 / 收起 ——
        BACK(R.raw.back),

        // —— 对话 ——
        SEND(R.raw.send),
        RECEIVE(R.raw.receive),
        THINKING(R.raw.thinking),
        DONE(R.raw.done),
        STOP(R.raw.stop),
        ERROR(R.raw.error),

        // —— 重试 ——
        RETRY(R.raw.retry),

        // —— 记忆整理的起止 ——
        MEMORY_START(R.raw.memory_start),
        MEMORY_DONE(R.raw.memory_done),

        // —— 同步 ——
        SYNC(R.raw.sync),

        // —— 网络 ——
        CONNECT(R.raw.connect),
        OFFLINE(R.raw.offline),
    }

    /**
     * At most MAX_STREAMS sounds play at once; beyond that, SoundPool stops an existing stream to
     * make room.
     */
    private val pool =
        SoundPool.Builder()
            .setMaxStreams(MAX_STREAMS)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()

    /**
     * Filled only in init. load returns at once and decodes in the background, so a cue played
     * right after construction may not sound yet.
     */
    private val soundIds = HashMap<Cue, Int>()

    init {
        // Loading through the application context keeps the pool from holding onto the passed-in
        // context.
        val app = context.applicationContext
        Cue.entries.forEach { cue -> soundIds[cue] = pool.load(app, cue.resId, PRIORITY) }
    }

    /**
     * 播一条语义音效。受设置里的音效开关把控。
     */
    fun play(cue: Cue) {
        // The setting is read on every call, so toggling it takes effect at once without reloading
        // anything.
        if (!SettingsStore.soundEnabled.value) return
        val soundId = soundIds[cue] ?: return
        // Both channels play at 0.7 volume, loop 0 plays once, and rate 1 is normal speed.
        pool.play(soundId, VOLUME, VOLUME, PRIORITY, /* loop = */ 0, /* rate = */ 1f)
    }

    fun release() {
        pool.release()
    }

    private companion object {
        /** 同时播放的最大路数，覆盖连发场景，避免吞声。 */
        const val MAX_STREAMS = 4
        /**
         * Serves as both the load priority and the stream priority. Every cue shares it, so none
         * outranks another when streams run out.
         */
        const val PRIORITY = 1

        /** 正常音量，不抢镜。 */
        const val VOLUME = 0.7f
    }
}
