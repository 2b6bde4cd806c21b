/*
 * Sends a chat request to an Anthropic Messages endpoint and turns its server-sent event stream
 * into a cold Flow of ChatStreamEvent values, run on the IO dispatcher. stream first folds the
 * message list through mergeMessages and sizes max_tokens against any thinking budget. It then
 * builds the JSON body and headers and emits RequestSent before executing the call. The read loop
 * pairs each event: line with the next data: JSON line, emitting Delta for text or thinking, a
 * Delta plus Usage on message_delta, and throwing on error events. A normal stream ends with
 * Completed; failures become ChatException, while cancellation propagates unchanged.
 */
package cn.norberio.perch.network

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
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
 * Anthropic Messages 协议客户端。
 *
 * 认证头 `x-api-key` + `anthropic-version: 2023-06-01`；
 * 流式解析原生 SSE（`content_block_delta` 中 `text_delta.text` 为正文、
 * `thinking_delta.thinking` 为思考）。
 * `system` 作为顶层字段传入（而非消息角色），相邻同角色消息合并。
 * `max_tokens` 默认 8192；预算型思考且 budget_tokens 不小于上限时自动抬高上限。
 */
class AnthropicChatClient(
    private val client: OkHttpClient = defaultStreamClient(),
) : ChatClient {

    override fun stream(request: ChatRequest): Flow<ChatStreamEvent> = flow {
        // Checked before any network work, so a blank base URL fails the flow on first collection
        // with MissingBaseUrl.
        if (request.baseUrl.isBlank()) throw ChatException(ChatError.MissingBaseUrl)
        val endpoint = ProviderCatalog.chatEndpoint(
            ProviderCatalog.byId("anthropic"),
            request.baseUrl,
        )

        // Anthropic 顶层字段 `system`：所有 system 消息合并；相邻同角色消息合并；
        // 首条强制 user。
        val merged = mergeMessages(request.messages)

        // 统一思考配置映射为 Anthropic 请求字段；预算模式把 max_tokens 抬到 budget + 余量。
        val thinking = request.thinking
        var maxTokens = request.maxTokens ?: DEFAULT_MAX_TOKENS
        var anthropicThinking: JSONObject? = null
        if (thinking != null) {
            // Raising happens only when thinking is enabled in budget mode and the budget reaches
            // the cap: with the default 8192 and a budget of 10000, max_tokens becomes 11024,
            // while a budget of 4000 leaves 8192.
            if (thinking.enabled && thinking.level == "budget" &&
                thinking.budgetTokens >= maxTokens
            ) {
                maxTokens = thinking.budgetTokens + BUDGET_HEADROOM
            }
            // Requested from ProviderCatalog whenever request.thinking is non-null, enabled or
            // not; the body gets a thinking field only if this returns non-null.
            anthropicThinking = ProviderCatalog.anthropicThinking(
                enabled = thinking.enabled,
                level = thinking.level,
                budget = thinking.budgetTokens,
            )
        }

        val bodyJson = JSONObject().apply {
            put("model", request.model)
            put("max_tokens", maxTokens)
            put("stream", true)
            // A blank merged system string leaves the field out entirely rather than sending an
            // empty one.
            merged.system.takeIf { it.isNotBlank() }?.let { put("system", it) }
            anthropicThinking?.let { put("thinking", it) }
            put("messages", JSONArray().apply {
                merged.messages.forEach { m ->
                    put(JSONObject().put("role", m.role).put("content", m.content))
                }
            })
        }.toString()

        val httpRequest = Request.Builder()
            .url(endpoint)
            .addHeader("x-api-key", request.apiKey)
            .addHeader("anthropic-version", ANTHROPIC_VERSION)
            .addHeader("Accept", "text/event-stream")
            .addHeader("User-Agent", "ArkP-android")
            .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        try {
            // RequestSent describes the original, unmerged messages by role and content length
            // only, not their text.
            emit(ChatStreamEvent.RequestSent(
                endpoint = endpoint,
                model = request.model,
                messages = request.messages.map {
                    MessageBrief(it.role, it.content.length)
                },
            ))

            val call = client.newCall(httpRequest)
            // 协程结束（含取消）时同步取消正在进行的 Call。
            currentCoroutineContext()[Job]?.invokeOnCompletion { call.cancel() }
            // message_start 提供 input_tokens，message_delta 提供 output_tokens。
            var promptTokens = 0
            var completionTokens = 0
            // Records whether message_delta already emitted a Usage, so the fallback after the
            // loop does not emit a second one.
            var sawUsage = false
            // use closes the response on every exit path, including the exceptions thrown inside
            // the loop.
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    throw ChatException(mapHttpError(response.code, response.readErrorBody()))
                }
                val source = response.body.source()
                // Holds the name from the latest event: line; a data line with no preceding name
                // matches no branch and is skipped after parsing.
                var currentEvent = ""
                var index = 0
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (line.startsWith("event:")) {
                        // For example, "event: message_start" yields "message_start".
                        currentEvent = line.substring(6).trim()
                        continue
                    }
                    if (!line.startsWith("data:")) continue
                    val data = line.substring(5).trim()
                    if (data.isEmpty()) continue
                    val obj = try {
                        JSONObject(data)
                    } catch (e: Exception) {
                        continue // keep-alive 等非 JSON 行忽略
                    }
                    when (currentEvent) {
                        "content_block_delta" -> {
                            val delta = obj.optJSONObject("delta")
                            val type = delta?.optString("type") ?: ""
                            val contentDelta = if (type == "text_delta") {
                                delta?.optString("text") ?: ""
                            } else {
                                ""
                            }
                            val thinkingDelta = if (type == "thinking_delta") {
                                delta?.optString("thinking") ?: ""
                            } else {
                                ""
                            }
                            if (contentDelta.isNotEmpty() || thinkingDelta.isNotEmpty()) {
                                // index counts emitted Delta events from 0 and is shared with the
                                // stop-reason Delta below, so indices stay consecutive.
                                emit(ChatStreamEvent.Delta(contentDelta, thinkingDelta, index, null))
                                index++
                            }
                        }
                        "message_start" -> {
                            // input_tokens 在此事件；缺失或 message 为 null 时保持原值。
                            val message = obj.optJSONObject("message")
                            val usage = message?.optJSONObject("usage")
                            // A message_start without usage keeps the earlier value; one with
                            // usage but no input_tokens sets 0.
                            promptTokens = if (message == null || usage == null) promptTokens
                                else usage.optInt("input_tokens", 0)
                        }
                        "message_delta" -> {
                            // output_tokens 与 stop_reason 都在此事件：先发带 stop_reason 的空 Delta，再发 Usage。
                            val usage = obj.optJSONObject("usage")
                            // A missing usage object or output_tokens field keeps the previous
                            // count.
                            completionTokens = usage?.optInt("output_tokens", completionTokens)
                                ?: completionTokens
                            // Both a blank stop_reason and the literal text "null" become a null
                            // reason.
                            val reason = obj.optJSONObject("delta")
                                ?.optString("stop_reason")
                                ?.takeIf { it.isNotBlank() && it != "null" }
                            emit(ChatStreamEvent.Delta("", "", index, reason))
                            index++
                            emit(ChatStreamEvent.Usage(promptTokens, completionTokens, promptTokens + completionTokens))
                            sawUsage = true
                        }
                        "error" -> {
                            // 流内 error 归一为 HTTP 错误码映射。
                            val err = obj.optJSONObject("error")
                            val errType = err?.optString("type") ?: ""
                            val errMsg = err?.optString("message") ?: ""
                            // Stream error types are mapped onto HTTP status codes so they share
                            // mapHttpError with non-2xx responses; any other type, including a
                            // missing one, uses 529.
                            val code = when (errType) {
                                "authentication_error" -> 401
                                "permission_error" -> 403
                                "rate_limit_error" -> 429
                                "invalid_request_error" -> 400
                                else -> 529
                            }
                            // The message is rewrapped as {"error":{"message":...}} so
                            // mapHttpError receives the same body shape it is given from HTTP
                            // error responses.
                            val errBody = JSONObject()
                                .put("error", JSONObject().put("message", errMsg))
                                .toString()
                            throw ChatException(mapHttpError(code, errBody))
                        }
                    }
                    // 事件名只作用于其后的一条 JSON 数据行。
                    currentEvent = ""
                }
            }
            // 未见 message_delta 的 usage 但 input_tokens 已见 → 用累积值合成。
            if (!sawUsage && promptTokens > 0) {
                emit(ChatStreamEvent.Usage(promptTokens, completionTokens, promptTokens + completionTokens))
            }
            // 流读完后发出完成事件。
            emit(ChatStreamEvent.Completed)
        } catch (e: CancellationException) {
            // 取消必须原样向上传播，不转成 Network/Unknown 错误。
            throw e
        } catch (e: ChatException) {
            // ChatExceptions from HTTP or stream errors pass through unchanged instead of falling
            // into the generic Exception branch.
            throw e
        } catch (e: SocketTimeoutException) {
            // This branch sits before IOException because SocketTimeoutException is a subclass of
            // it; in the reverse order timeouts would be reported as Network.
            throw ChatException(ChatError.Timeout)
        } catch (e: IOException) {
            // 协程已取消时 OkHttp 会抛 IOException，此时转为 CancellationException 传播。
            if (!currentCoroutineContext().isActive) {
                throw CancellationException("请求已取消")
            }
            throw ChatException(ChatError.Network)
        } catch (e: Exception) {
            // Any other exception, such as a runtime failure while building the body or handling
            // events, surfaces as Unknown.
            throw ChatException(ChatError.Unknown)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * system is the joined system text, possibly empty; messages holds only non-system roles after
     * merging.
     */
    private data class MergedMessages(val system: String, val messages: List<ChatMessage>)

    /**
     * Anthropic 协议：所有 system 消息合并为顶层 `system`，其余消息按相邻同角色合并，
     * 且首条强制为 `user`。
     */
    private fun mergeMessages(messages: List<ChatMessage>): MergedMessages {
        val systemParts = StringBuilder()
        val out = mutableListOf<ChatMessage>()
        for (m in messages) {
            if (m.role == "system") {
                if (m.content.isNotBlank()) {
                    // Non-blank system parts are joined with a blank line between them; blank ones
                    // are dropped so no stray separators appear.
                    if (systemParts.isNotEmpty()) systemParts.append("\n\n")
                    systemParts.append(m.content)
                }
                continue
            }
            val last = out.lastOrNull()
            if (last != null && last.role == m.role) {
                // Consecutive same-role contents are joined with a blank line, e.g. user turns "a"
                // and "b" become one user turn "a\n\nb"; blank non-system messages are still
                // merged in.
                out[out.lastIndex] = last.copy(content = last.content + "\n\n" + m.content)
            } else {
                out.add(m)
            }
        }
        if (out.isEmpty()) {
            // With no non-system messages, one placeholder user message is sent so the messages
            // array is never empty.
            out.add(ChatMessage("user", "（空白消息）"))
        } else if (out.first().role != "user") {
            // If the first remaining message has another role, e.g. assistant, a placeholder user
            // message is prepended so the list starts with user.
            out.add(0, ChatMessage("user", "（接续上文）"))
        }
        return MergedMessages(systemParts.toString(), out)
    }

    private companion object {
        const val ANTHROPIC_VERSION = "2023-06-01"
        const val DEFAULT_MAX_TOKENS = 8192
        /**
         * Added above a thinking budget that reaches the token cap, leaving room for visible
         * output.
         */
        const val BUDGET_HEADROOM = 1024
        /**
         * Content type of the JSON request body built in stream.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
