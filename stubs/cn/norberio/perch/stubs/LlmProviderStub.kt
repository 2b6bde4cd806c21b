// 替身：LLM 供应商。OpenAI 兼容协议（POST /chat/completions 流式、GET /models）与
// Anthropic Messages 协议（POST /messages 流式、GET /models），照 network/ 下客户端的解析写成。
package cn.norberio.perch.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * `/openai/v1/…` 按 OpenAI 兼容协议应答，`/anthropic/v1/…` 按 Anthropic 协议应答。
 *
 * 回复由请求算出：引用最后一条用户消息、数出收到的消息条数，分成几段（每段一个气泡）；
 * system 要求「只输出 JSON」（记忆总结）时按其中的字段回 JSON。
 * 请求可以要求失败：最后一条用户消息或 API Key 里写 `[stub:http=401]` 得到该 HTTP 状态和错误体，
 * 写 `[stub:envelope]` 得到 200 流中的错误信封；`[stub:slow]` 让流慢慢到达（用于中途取消）；
 * `[stub:system]` 让回复逐字复述收到的 system 内容。
 * 没有 API Key 的请求得到 401。
 */
internal class LlmProviderStub : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val anthropic = path.startsWith("/anthropic/")
        val key = apiKey(request, anthropic)
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
        val lastUser = lastUserText(body)
        val markers = "$lastUser $key"
        val status = HTTP_MARKER.find(markers)?.groupValues?.get(1)?.toInt() ?: if (key.isBlank()) 401 else null
        return when {
            status != null -> errorResponse(status, anthropic, "${request.method} $path")
            request.method == "GET" && path.endsWith("/models") -> json(models(anthropic))
            // The reply is always an event stream, whatever the request's stream field says. The
            // OpenAI and Anthropic APIs send one JSON body unless stream is true.
            request.method == "POST" && !anthropic && path.endsWith("/chat/completions") ->
                stream(openAiEvents(body, lastUser, "[stub:envelope]" in markers), "[stub:slow]" in markers)
            // The anthropic-version header is not checked here, though the Anthropic API refuses
            // requests that lack it.
            request.method == "POST" && anthropic && path.endsWith("/messages") ->
                stream(anthropicEvents(body, lastUser, "[stub:envelope]" in markers), "[stub:slow]" in markers)
            else -> MockResponse.Builder().code(404).body("no stand-in for ${request.method} $path").build()
        }
    }

    private fun apiKey(request: RecordedRequest, anthropic: Boolean): String {
        val headers = request.headers
        return if (anthropic) headers["x-api-key"].orEmpty()
        else headers["Authorization"]?.removePrefix("Bearer ")?.trim()
            ?: headers["api-key"] ?: headers["x-api-key"].orEmpty()
    }

    private fun messagesOf(body: JSONObject): List<JSONObject> {
        val array = body.optJSONArray("messages") ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun lastUserText(body: JSONObject): String =
        messagesOf(body).lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()

    private fun systemText(body: JSONObject): String =
        (listOf(body.optString("system")) +
            messagesOf(body).filter { it.optString("role") == "system" }.map { it.optString("content") })
            .joinToString("\n")

    /** 回复正文：由请求算出，分段。 */
    private fun replyText(body: JSONObject, lastUser: String): String {
        val messages = messagesOf(body)
        val system = systemText(body)
        if ("只输出 JSON" in system) return jsonAnswer(system, lastUser)
        if ("[stub:system]" in lastUser) return system
        val userCount = messages.count { it.optString("role") == "user" }
        val quoted = lastUser.trim().replace(Regex("\\s+"), " ").take(QUOTE_LIMIT)
        return listOf(
            "收到：「$quoted」",
            "这次请求带来 ${messages.size} 条消息，其中 $userCount 条来自博士。",
            "以上由 ${body.optString("model")} 的本机替身按 ${lastUser.length} 字的来信写成。",
        ).joinToString("\n\n")
    }

    /** 记忆总结与状态提取：按 system 要求的字段作答。 */
    private fun jsonAnswer(system: String, user: String): String {
        val lines = user.lines().map { it.trim().removePrefix("- ") }.filter { it.isNotEmpty() }
        val gist = lines.lastOrNull().orEmpty().take(GIST_LIMIT)
        return if ("\"memories\"" in system) {
            JSONObject().put(
                "memories",
                JSONArray().put(JSONObject().put("content", "记得：$gist").put("weight", lines.size.coerceIn(1, 5))),
            ).toString()
        } else {
            val thanks = user.split("谢").size - 1
            JSONObject()
                .put("mood", if (thanks > 0) "愉快" else "平静")
                .put("status", "回想「${gist.take(STATUS_LIMIT)}」")
                .put("trust_delta", thanks.coerceAtMost(3))
                .put("trust_reason", if (thanks > 0) "博士向我道谢了 $thanks 次" else "")
                .toString()
        }
    }

    private fun wantsThinking(body: JSONObject): Boolean {
        val thinkingType = body.optJSONObject("thinking")?.optString("type")
        return thinkingType == "enabled" || thinkingType == "adaptive" ||
            body.optBoolean("enable_thinking", false) ||
            body.optString("reasoning_effort").let { it.isNotBlank() && it != "none" }
    }

    private fun reasoningText(body: JSONObject, lastUser: String): String =
        if (wantsThinking(body)) "先读最后一条消息（${lastUser.length} 字），再数上文的 ${messagesOf(body).size} 条消息。" else ""

    private fun promptTokens(body: JSONObject): Int =
        systemText(body).length + messagesOf(body).sumOf { it.optString("content").length }

    /** OpenAI 兼容：`data:` 块（delta.content / reasoning_content），可选 usage，最后 `[DONE]`。 */
    private fun openAiEvents(body: JSONObject, lastUser: String, envelope: Boolean): List<String> {
        val model = body.optString("model")
        val reply = replyText(body, lastUser)
        val reasoning = reasoningText(body, lastUser)
        // These chunks carry no created timestamp, unlike OpenAI's chat.completion.chunk objects.
        fun chunk(delta: JSONObject, finish: Any = JSONObject.NULL) = "data: " + JSONObject()
            .put("id", "chatcmpl-stub-${reply.length}")
            .put("object", "chat.completion.chunk")
            .put("model", model)
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish)))
        val events = mutableListOf<String>()
        pieces(reasoning).forEach { events += chunk(JSONObject().put("reasoning_content", it)) }
        pieces(reply).forEachIndexed { i, piece ->
            events += chunk(JSONObject().put("content", piece))
            if (envelope && i == 0) {
                events += "data: " + JSONObject().put(
                    "error",
                    JSONObject().put("message", "替身按请求中断：已收到 ${messagesOf(body).size} 条消息").put("type", "server_error"),
                )
                return events
            }
        }
        events += chunk(JSONObject(), "stop")
        if (body.optJSONObject("stream_options")?.optBoolean("include_usage") == true) {
            // Token figures here are character counts: a 30-character system text plus a
            // 20-character message gives prompt_tokens 50, where a real provider counts tokens
            // with its tokenizer.
            val prompt = promptTokens(body)
            val completion = reply.length + reasoning.length
            events += "data: " + JSONObject().put("choices", JSONArray()).put(
                "usage",
                JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion)
                    .put("total_tokens", prompt + completion),
            )
        }
        events += "data: [DONE]"
        return events
    }

    /** Anthropic：message_start、content_block_delta（thinking / text）、message_delta（usage、stop_reason）。 */
    private fun anthropicEvents(body: JSONObject, lastUser: String, envelope: Boolean): List<String> {
        val reply = replyText(body, lastUser)
        val reasoning = reasoningText(body, lastUser)
        fun event(name: String, data: JSONObject) = "event: $name\ndata: " + data.put("type", name)
        val events = mutableListOf(
            event(
                "message_start",
                JSONObject().put(
                    "message",
                    JSONObject().put("id", "msg_stub_${reply.length}").put("role", "assistant")
                        .put("model", body.optString("model"))
                        .put("usage", JSONObject().put("input_tokens", promptTokens(body)).put("output_tokens", 1)),
                ),
            ),
        )
        var index = 0
        for ((kind, text) in listOf("thinking" to reasoning, "text" to reply)) {
            if (text.isEmpty()) continue
            events += event("content_block_start", JSONObject().put("index", index).put("content_block", JSONObject().put("type", kind).put(kind, "")))
            pieces(text).forEach {
                events += event("content_block_delta", JSONObject().put("index", index).put("delta", JSONObject().put("type", "${kind}_delta").put(kind, it)))
                if (envelope && kind == "text") {
                    events += event(
                        "error",
                        JSONObject().put("error", JSONObject().put("type", "overloaded_error").put("message", "替身按请求中断：已收到 ${messagesOf(body).size} 条消息")),
                    )
                    return events
                }
            }
            // A thinking block closes here without a signature_delta, unlike the Anthropic API,
            // which sends a signature before a thinking block stops.
            events += event("content_block_stop", JSONObject().put("index", index))
            index++
        }
        events += event(
            "message_delta",
            JSONObject().put("delta", JSONObject().put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL))
                .put("usage", JSONObject().put("output_tokens", reply.length + reasoning.length)),
        )
        events += event("message_stop", JSONObject())
        return events
    }

    private fun models(anthropic: Boolean): JSONObject {
        val ids = if (anthropic) listOf("claude-stand-in-sonnet", "claude-stand-in-haiku") else listOf("stand-in-reasoner", "stand-in-chat", " ")
        val data = JSONArray()
        ids.forEach { id ->
            data.put(JSONObject().put("id", id).put(if (anthropic) "type" else "object", "model").put("owned_by", "perch-stubs"))
        }
        // The Anthropic list built here has no first_id or last_id, which the Anthropic models
        // endpoint returns alongside has_more.
        return JSONObject().put("object", "list").put("data", data).put("has_more", false)
    }

    private fun errorResponse(code: Int, anthropic: Boolean, what: String): MockResponse {
        val message = "替身按请求返回 HTTP $code（$what）"
        val type = when (code) {
            401 -> "authentication_error"
            403 -> "permission_error"
            429 -> "rate_limit_error"
            else -> "api_error"
        }
        val error = JSONObject().put("type", type).put("message", message)
        return MockResponse.Builder().code(code).addHeader("Content-Type", "application/json")
            .body((if (anthropic) JSONObject().put("type", "error") else JSONObject()).put("error", error).toString())
            .build()
    }

    private fun json(body: JSONObject) = MockResponse.Builder()
        .addHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun stream(events: List<String>, slow: Boolean): MockResponse {
        val builder = MockResponse.Builder()
            .addHeader("Content-Type", "text/event-stream")
            .body(events.joinToString("") { "$it\n\n" })
        if (slow) builder.throttleBody(SLOW_BYTES, SLOW_PERIOD_MS, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    /** 把文本切成几块，逐块流出。 */
    private fun pieces(text: String): List<String> = text.chunked(PIECE_LENGTH)

    private companion object {
        val HTTP_MARKER = Regex("""\[stub:http=(\d{3})]""")
        const val PIECE_LENGTH = 8
        const val QUOTE_LIMIT = 120
        const val GIST_LIMIT = 40
        const val STATUS_LIMIT = 12
        const val SLOW_BYTES = 32L
        const val SLOW_PERIOD_MS = 100L
    }
}
