package cn.norberio.perch.network

import okhttp3.OkHttpClient
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 聊天请求的 HTTP 辅助：状态码 → 错误的映射；错误体摘录与脱敏；OkHttp 客户端配置。
 */

internal const val SSE_DATA_PREFIX = "data:"
internal const val SSE_DONE_MARKER = "[DONE]"
private const val MAX_ERROR_BODY_BYTES = 4_096L
private const val MAX_DETAIL_LEN = 300

/** 自定义 User-Agent，用于后端识别 App。 */
internal const val CHAT_USER_AGENT = "ArkP-android"

/** HTTP 状态码 → ChatError。 */
internal fun mapHttpError(code: Int, rawBody: String): ChatError = when (code) {
    // 401 and 403 both count as a bad key, so neither carries the server message.
    401, 403 -> ChatError.InvalidKey
    429 -> ChatError.RateLimited
    else -> ChatError.Server(code, extractServerMessage(rawBody))
}

/** 尽量从常见 {"error":{"message":...}} 或 {"message":...} 里抠出 message。 */
internal fun extractServerMessage(rawBody: String): String {
    return try {
        val json = JSONObject(rawBody)
        // A blank "error.message" falls through to top-level "message", then to the whole raw
        // body.
        val msg = json.optJSONObject("error")?.optString("message")
            ?.takeIf { it.isNotBlank() }
            ?: json.optString("message").takeIf { it.isNotBlank() }
            ?: rawBody
        sanitizeDetail(msg)
    } catch (_: Exception) {
        // Non-JSON bodies such as HTML or plain text are still redacted and truncated instead of
        // being dropped.
        sanitizeDetail(rawBody)
    }
}

/**
 * 常见敏感值：sk-/Bearer/api-key/AIza/长 hex/长 b64。
 * 非常规格式的敏感值（例如后端自定义 token 格式）仍可能漏掉。
 */
private val SECRET_PATTERNS: List<Regex> = listOf(
    Regex("""sk-[A-Za-z0-9_\-]{8,}"""),                          // OpenAI 风格 key
    Regex("""Bearer\s+\S+"""),                                   // Authorization: Bearer ...
    Regex("""(?i)x-api-key["']?\s*[:=]\s*\S+"""),               // Anthropic header
    Regex("""api-key["']?\s*[:=]\s*\S+"""),                     // 通用 api-key
    Regex("""AIza[0-9A-Za-z_\-]{30,40}"""),                      // Google API key
    Regex("""[A-Za-z0-9+/=]{64,}"""),                            // 长 base64（含 64 字符以上）
    Regex("""[0-9A-Fa-f]{20,63}"""),                             // 长 hex（<64 字符）
)

/** 错误详情做基本脱敏 + 截断，避免把后端回显的 key 当成 error message 渲染到 UI。 */
internal fun sanitizeDetail(text: String): String {
    // Patterns run in list order on the already-redacted text, so an earlier match becomes "***"
    // and later patterns never see it; reordering changes which span gets masked.
    val redacted = SECRET_PATTERNS.fold(text) { acc, p -> p.replace(acc, "***") }
    // Truncation runs after redaction, so a secret cut at the 300-char edge has already been
    // masked rather than left as an unmatched fragment.
    return redacted.take(MAX_DETAIL_LEN)
}

/**
 * 读 errorBody 首 4KB。用 Buffer 限长读取，避免整段读取过大的错误回显。
 */
internal fun Response.readErrorBody(): String {
    val buffer = Buffer()
    // A single read returns at most 4096 bytes and may return fewer; on an empty body it returns
    // -1 and the buffer stays empty, giving "".
    body.source().read(buffer, MAX_ERROR_BODY_BYTES)
    return buffer.readUtf8()
}

/** 流式请求客户端：readTimeout 放宽到 120s，不跟随重定向。 */
internal fun defaultStreamClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

/**
 * Unlike the stream client, callTimeout caps the whole call at one minute.
 */
internal fun defaultCatalogClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(15, TimeUnit.SECONDS)
    .callTimeout(1, TimeUnit.MINUTES)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()
