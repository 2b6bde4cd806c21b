/*
 * Streams a chat completion over server-sent events and turns each `data:` line into
 * `ChatStreamEvent` values. `stream` builds the JSON body, merging messages for strict vendors and
 * adding vendor thinking fields, then emits a `RequestSent` snapshot and runs the blocking call on
 * `Dispatchers.IO`. It reads lines until the body ends or the done marker arrives, passing each
 * payload through `parseFrame`, then emits `Usage` and `Delta` events in arrival order and finally
 * `Completed`. Failures are mapped to `ChatException` kinds, while cancellation is rethrown as is.
 */
package cn.norberio.perch.network

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI 兼容协议的流式聊天客户端：
 *
 * - POST 到供应商目录给出的聊天端点，SSE 逐行解析（`data:` 前缀、方括号常量 `[DONE]` 结束）；
 * - 思考字段由供应商目录生成后并入消息体；
 * - `reasoning_content` 增量单独上报；
 * - 严格供应商会话合成：多条 system 消息合并为首条；连续同角色消息折叠为一条；
 * - 上游 `error` 错误载荷识别；统一错误语义化。
 *
 * 取消：协程取消时会取消底层 OkHttp 调用（`invokeOnCompletion`）。
 */
class OpenAiCompatibleChatClient(
    private val client: OkHttpClient = defaultStreamClient(),
) : ChatClient {

    override fun stream(request: ChatRequest): Flow<ChatStreamEvent> = flow {
        // The flow is cold, so a blank base URL fails when collection starts, before any request
        // is built.
        if (request.baseUrl.isBlank()) {
            throw ChatException(ChatError.MissingBaseUrl)
        }
        // The vendor spec is picked by the thinking options' vendor id, so a request without
        // thinking options passes null here.
        val spec = ProviderCatalog.byId(request.thinking?.vendorId)
        val url = ProviderCatalog.chatEndpoint(spec, request.baseUrl)
        // `RequestSent` below reports `request.messages`, so for strict vendors its list can be
        // longer than the merged list actually sent.
        val messages =
            if (spec.strictSystemFirst) mergeStrictMessages(request.messages) else request.messages

        // 消息体：模型、流式、最大输出、用量统计、思考字段、会话消息。
        val body = JSONObject()
        body.put("model", request.model)
        body.put("stream", true)
        request.maxTokens?.let { body.put("max_tokens", it) }
        if (request.includeUsage) {
            body.put("stream_options", JSONObject().put("include_usage", true))
        }
        request.thinking?.let { options ->
            ProviderCatalog.openAiThinkingFields(spec, options.enabled, options.level, options.budgetTokens)
                ?.let { fields ->
                    val keys = fields.keys()
                    // `put` replaces existing keys, so a vendor field with a name already set
                    // above, such as `max_tokens`, overrides it.
                    while (keys.hasNext()) {
                        val key = keys.next()
                        body.put(key, fields.get(key))
                    }
                }
        }
        val messagesArray = JSONArray()
        messages.forEach { message ->
            messagesArray.put(
                JSONObject()
                    .put("role", message.role)
                    .put("content", message.content),
            )
        }
        body.put("messages", messagesArray)

        val httpRequest =
            Request.Builder().url(url).applyAuth(request.authStyle, request.apiKey)
                .addHeader("Accept", "text/event-stream")
                .addHeader("User-Agent", "ArkP-android")
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

        try {
            // 出站快照：端点、模型与各消息的角色/正文长度。
            emit(
                ChatStreamEvent.RequestSent(
                    endpoint = url,
                    model = request.model,
                    messages = request.messages.map { MessageBrief(it.role, it.content.length) },
                ),
            )
            val call = client.newCall(httpRequest)
            // 协程取消 → 中止底层调用。
            coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx status fails before any line is read, so no `Delta` is emitted for
                    // it.
                    throw ChatException(mapHttpError(response.code, response.readErrorBody()))
                }
                val source = response.body.source()
                var index = 0
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    // Other SSE lines such as `event:`, comments and blank separators are ignored;
                    // `data: {...}` loses its five-character prefix and then its leading space.
                    if (!line.startsWith("data:")) continue
                    val payload = line.substring(5).trim()
                    if (payload == "[DONE]") break
                    // Non-JSON or empty payloads yield null and are skipped without ending the
                    // stream.
                    val frame = parseFrame(payload) ?: continue
                    // 用量（由 include_usage 请求）与增量内容分开上报，互不依赖。
                    frame.usage?.let { emit(it) }
                    // A usage-only frame emits `Usage` but no `Delta` and does not advance
                    // `index`; for frames "Hi", usage only and "!", the deltas get indices 0 and
                    // 1.
                    if (frame.content.isNotEmpty() || frame.reasoning.isNotEmpty() || frame.finishReason != null) {
                        emit(
                            ChatStreamEvent.Delta(
                                text = frame.content,
                                reasoning = frame.reasoning,
                                index = index,
                                finishReason = frame.finishReason,
                            ),
                        )
                        index += 1
                    }
                }
            }
            // Reached only when the body ends or `[DONE]` arrives, never after an exception.
            emit(ChatStreamEvent.Completed)
        } catch (error: CancellationException) {
            // Caught first so that cancellation is not wrapped as `Unknown` by the generic branch.
            throw error
        } catch (error: ChatException) {
            throw error
        } catch (error: SocketTimeoutException) {
            // `SocketTimeoutException` extends `IOException`, so this branch must stay above the
            // `IOException` one.
            throw ChatException(ChatError.Timeout)
        } catch (error: IOException) {
            // An I/O failure while the job is no longer active comes from `call.cancel()`, so it
            // is reported as cancellation rather than a network error.
            if (!coroutineContext.isActive) {
                throw CancellationException("请求已取消")
            }
            throw ChatException(ChatError.Network)
        } catch (error: Exception) {
            // Any other failure, including JSON errors while building the body, becomes `Unknown`.
            throw ChatException(ChatError.Unknown)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Empty strings mean the frame carried no text of that kind.
     */
    private data class Frame(
        val content: String,
        val reasoning: String,
        val finishReason: String?,
        val usage: ChatStreamEvent.Usage?,
    )

    /** 解析单个 JSON 帧；含上游错误载荷时抛出真实错误。 */
    private fun parseFrame(data: String): Frame? {
        val root = try {
            JSONObject(data)
        } catch (_: Exception) {
            return null
        }
        // 上游流式错误信封：{"error":{"message":...}}。
        root.optJSONObject("error")?.let { error ->
            val message = error.optString("message").ifBlank { "流式返回错误" }
            // This throw sits outside the try below, so it reaches `stream`, whose `ChatException`
            // branch rethrows it; status 200 lets `mapHttpError` treat the envelope like an error
            // body.
            throw ChatException(
                mapHttpError(200, JSONObject().put("error", JSONObject().put("message", message)).toString()),
            )
        }
        return try {
            val usageObject = root.optJSONObject("usage")
            // Counts missing from the usage object default to 0.
            val usage = usageObject?.let {
                ChatStreamEvent.Usage(
                    promptTokens = it.optInt("prompt_tokens", 0),
                    completionTokens = it.optInt("completion_tokens", 0),
                    totalTokens = it.optInt("total_tokens", 0),
                )
            }
            val choices = root.optJSONArray("choices")
            // Only the first choice is read; any others are ignored.
            val choice = choices?.optJSONObject(0)
            val delta = choice?.optJSONObject("delta")
            // `opt` returns `JSONObject.NULL` for a JSON null, whose string form is "null", hence
            // the literal check; a frame with no content, reasoning, finish reason or usage
            // becomes null.
            Frame(
                content = delta.stringOrEmpty("content"),
                reasoning = delta.stringOrEmpty("reasoning_content"),
                finishReason = choice?.opt("finish_reason")?.toString()?.takeIf { it.isNotBlank() && it != NULL_LITERAL },
                usage = usage,
            )
                .takeIf { it.content.isNotEmpty() || it.reasoning.isNotEmpty() || it.finishReason != null || it.usage != null }
        } catch (_: Exception) {
            // Any failure while reading fields drops this frame silently.
            null
        }
    }

    /** 严格供应商会话合成：多条 system 合并为首条，连续同角色消息以空行折叠。 */
    private fun mergeStrictMessages(messages: List<ChatMessage>): List<ChatMessage> {
        // Blank system messages are dropped, and the rest are joined with a blank line in their
        // original order.
        val systemText = messages
            .filter { it.role == "system" && it.content.isNotBlank() }
            .joinToString("\n\n") { it.content }
        val merged = mutableListOf<ChatMessage>()
        // Example: [system A, user x, system B, user y, assistant z] gives [system "A\n\nB", user
        // "x\n\ny", assistant z], because removing system B leaves the two user turns adjacent.
        for (message in messages.filter { it.role != "system" }) {
            val last = merged.lastOrNull()
            if (last != null && last.role == message.role) {
                merged[merged.lastIndex] =
                    last.copy(content = last.content + "\n\n" + message.content)
            } else {
                merged += message
            }
        }
        // With no non-blank system text, the result has no system message at all.
        return if (systemText.isBlank()) merged else listOf(ChatMessage("system", systemText)) + merged
    }

    /**
     * Non-string values such as numbers or JSON null become an empty string.
     */
    private fun JSONObject?.stringOrEmpty(key: String): String =
        (this?.opt(key) as? String).orEmpty()

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        const val NULL_LITERAL = "null"
    }
}
