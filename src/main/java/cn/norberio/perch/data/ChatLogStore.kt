/*
 * Keeps a rolling in-memory log of at most 500 timestamped entries and exposes it as a StateFlow,
 * so observers see each append. It can also render the log as indented plain text for export. Ids
 * count up from 1 until clear resets both the list and the counter.
 */
package cn.norberio.perch.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 会话与协议调试日志。日志维护独立的有界内存缓存，不写入 Room。
 */
object ChatLogStore {
    /**
     * 最多保留条目数（超过后丢弃最旧的）。
     */
    private const val MAX_ENTRIES = 500

    enum class Kind { REQUEST, RESPONSE, PROCESS, ERROR }

    data class Entry(val id: Long, val at: Long, val kind: Kind, val text: String)

    private var nextId = 1L
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

    fun formatTime(at: Long): String = timeFormatter.format(Instant.ofEpochMilli(at))

    fun append(kind: Kind, text: String) {
        _entries.update { current ->
            (current + Entry(nextId++, System.currentTimeMillis(), kind, text))
                .takeLast(MAX_ENTRIES)
        }
    }

    fun clear() {
        _entries.value = emptyList()
        nextId = 1L
    }

    /**
     * 导出为纯文本：从内存状态同步收集。
     */
    fun exportText(): String = buildString {
        appendLine("ArKnights Perch 诊断日志")
        appendLine("说明：仅记录协议结构；不含对话正文、Authorization 头与 API Key。")
        appendLine("导出时间：${timeFormatter.format(Instant.now())}")
        appendLine("条目数：${entries.value.size}")
        appendLine()
        entries.value.forEach { entry ->
            appendLine("[${formatTime(entry.at)}] ${entry.kind}")
            // Multi-line texts are split so every line gets the same four-space indent under its
            // header.
            entry.text.lines().forEach { line -> appendLine("    $line") }
        }
    }
}
