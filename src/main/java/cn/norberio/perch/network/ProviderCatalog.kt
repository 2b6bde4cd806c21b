/*
 * Defines the fixed set of preset and custom provider profiles and the rules that turn one profile
 * into request details. A caller resolves a profile with byId, which falls back to the custom
 * OpenAI profile for null or unknown ids. It then builds the URL with chatEndpoint or
 * modelsEndpoint, both of which pass through requireHttps first. Request body thinking fields come
 * from openAiThinkingFields for OpenAI-protocol profiles, or from anthropicThinking for
 * Anthropic-protocol ones. All state is immutable values held in the object, so calls may run in
 * any order.
 */
package cn.norberio.perch.network

import org.json.JSONObject

// ================================================================
//  供应商目录：各预设供应商的协议、鉴权、端点、模型兜底列表与思考画像。
// ================================================================

object ProviderCatalog {

    const val PROTOCOL_OPENAI = "OPENAI"
    const val PROTOCOL_ANTHROPIC = "ANTHROPIC"
    /**
     * These two values are the ids of the custom fallback profiles, so byId(CUSTOM_OPENAI) returns
     * the same profile as any unrecognised id.
     */
    const val CUSTOM_OPENAI = "custom_openai"
    const val CUSTOM_ANTHROPIC = "custom_anthropic"

    // --- 预设供应商（OpenAI 协议）---

    private val DEEPSEEK = ProviderSpec(
        id = "deepseek", label = "DeepSeek",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "https://api.deepseek.com", modelsApi = ModelsApi.OPENAI_COMPAT,
        staticModels = emptyList(),
        thinkingUi = ThinkingUi.LEVELS, levels = listOf("low", "high", "max"),
        noDeveloperRole = true,
        defaultThinkingLevel = "high",
    )

    /**
     * With ModelsApi.NONE the model picker relies only on staticModels, so this list is the
     * whole choice. The id is also matched as a string in openAiThinkingFields, so renaming it
     * changes the thinking fields sent.
     */
    private val DASHSCOPE = ProviderSpec(
        id = "dashscope", label = "阿里云百炼（按量付费）",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
        modelsApi = ModelsApi.NONE, // 百炼无 /models，走 fallback
        staticModels = listOf(
            // 通义千问
            "qwen3.8-max", "qwen3.8-flash", "qwen3.7-plus", "qwen3.7-flash",
            // 第三方模型
            "deepseek-v4-pro", "glm-5.2", "kimi-k2.7-code", "MiniMax-M3", "mimo-v2.5-pro",
        ),
        thinkingUi = ThinkingUi.BUDGET, levels = emptyList(),
        noDeveloperRole = true,
        defaultTemperatureOff = true,
    )

    /**
     * Zhipu shares a branch with DeepSeek in openAiThinkingFields: off sends thinking type
     * disabled, on sends type enabled, and a non-blank level is added as reasoning_effort.
     */
    private val ZHIPU = ProviderSpec(
        id = "zhipu", label = "智谱",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "https://open.bigmodel.cn/api/paas/v4",
        modelsApi = ModelsApi.NONE,
        staticModels = listOf(
            "glm-5.3", "glm-5.2", "glm-5.1", "glm-5",
            "glm-4.7", "glm-4.7-flash",
            "glm-4.6",
            "glm-4.5-air",
            "glm-4-long",
        ),
        thinkingUi = ThinkingUi.LEVELS, levels = listOf("low", "high", "max"),
        defaultThinkingLevel = "high",
    )

    /**
     * In openAiThinkingFields the non-empty levels are sent as reasoning_effort, while turning
     * thinking off sends a thinking object of type disabled.
     */
    private val MOONSHOT = ProviderSpec(
        id = "moonshot", label = "月之暗面 Kimi",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "https://api.moonshot.cn/v1",
        modelsApi = ModelsApi.OPENAI_COMPAT,
        staticModels = listOf("kimi-k3", "kimi-k2.7-code", "kimi-k2.7-code-highspeed", "kimi-k2.6"),
        thinkingUi = ThinkingUi.LEVELS, levels = listOf("", "low", "high", "max"), // "" = 开思考并保留完整思考（keep=all）
        noDeveloperRole = true,
        defaultThinkingContentHint = "开启（保留完整思考）",
    )

    /**
     * Because enable_thinking is always written for this id, the thinking fields are never null
     * here; with thinking off the body carries enable_thinking false.
     */
    private val SILICONFLOW = ProviderSpec(
        id = "siliconflow", label = "硅基流动",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "https://api.siliconflow.cn/v1",
        modelsApi = ModelsApi.OPENAI_COMPAT,
        // 思考走 enable_thinking + thinking_budget（不发 reasoning_effort）
        staticModels = listOf(
            "deepseek-ai/DeepSeek-V4-Pro", "deepseek-ai/DeepSeek-V4-Flash",
            "zai-org/GLM-5.3",             "Qwen/Qwen3.8-27B",
            "moonshotai/Kimi-K2.7-Code",
        ),
        thinkingUi = ThinkingUi.BUDGET, levels = emptyList(),
        noDeveloperRole = true,
    )

    /**
     * This profile falls to the else branch of openAiThinkingFields, which sends reasoning_effort
     * only when thinking is on and the level is non-blank. For example, enabled with "none" yields
     * {"reasoning_effort":"none"}, while "" yields null.
     */
    private val OPENAI = ProviderSpec(
        id = "openai", label = "OpenAI",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "https://api.openai.com/v1",
        modelsApi = ModelsApi.OPENAI_COMPAT,
        staticModels = listOf("gpt-6-astra", "gpt-6.1-sol", "gpt-6-luna", "gpt-5.5", "gpt-5.4-mini"),
        thinkingUi = ThinkingUi.LEVELS, levels = listOf("", "none", "minimal", "low", "medium", "high", "xhigh"),
        noDeveloperRole = true,
    )

    /**
     * Gemini also uses that else branch, so turning thinking off sends no field at all rather than
     * an explicit off switch.
     */
    private val GEMINI = ProviderSpec(
        id = "gemini", label = "Gemini 官方",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "https://generativelanguage.googleapis.com/v1beta/openai",
        modelsApi = ModelsApi.OPENAI_COMPAT,
        staticModels = listOf("gemini-4-argon", "gemini-3.8-flash", "gemini-3.6-flash",
            "gemini-3.5-flash-lite", "gemini-3.1-pro-preview"),
        // "" = 不发送 reasoning_effort
        thinkingUi = ThinkingUi.LEVELS, levels = listOf("", "none", "low", "medium", "high"),
        noDeveloperRole = true,
    )

    /**
     * xAI likewise maps only a non-blank level to reasoning_effort, and it has no explicit disable
     * field.
     */
    private val XAI = ProviderSpec(
        id = "xai", label = "xAI Grok",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "https://api.x.ai/v1",
        modelsApi = ModelsApi.OPENAI_COMPAT,
        staticModels = listOf("grok-4.7", "grok-4.6", "grok-4.5", "grok-4.3",
            "grok-4.20-0309-reasoning", "grok-4.20-0309-non-reasoning"),
        thinkingUi = ThinkingUi.LEVELS, levels = listOf("", "low", "medium", "high", "xhigh"),
    )

    /**
     * It is the only OpenAI-protocol preset using AuthStyle.API_KEY rather than BEARER.
     */
    private val AZURE = ProviderSpec(
        id = "azure", label = "Azure OpenAI",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.API_KEY,
        defaultBaseUrl = "https://{resource}.openai.azure.com/openai/v1",
        modelsApi = ModelsApi.OPENAI_COMPAT,
        staticModels = emptyList(),
        thinkingUi = ThinkingUi.LEVELS, levels = listOf("", "none", "minimal", "low", "medium", "high", "xhigh"),
        noDeveloperRole = true,
        extraFieldLabel = "部署名（Deployment）",
    )

    // --- 预设供应商（Anthropic 协议）---

    private val ANTHROPIC = ProviderSpec(
        id = "anthropic", label = "Anthropic Claude",
        protocol = ChatProtocol.ANTHROPIC, auth = AuthStyle.X_API_KEY,
        defaultBaseUrl = "https://api.anthropic.com/v1",
        modelsApi = ModelsApi.ANTHROPIC,
        staticModels = emptyList(),
        thinkingUi = ThinkingUi.ANTHROPIC, levels = listOf("adaptive", "budget"),
        supportsCache = true,
    )

    // --- 自定义兜底（协议由用户选定；baseUrl 用户填）---

    private val CUSTOM_OPENAI_SPEC = ProviderSpec(
        id = CUSTOM_OPENAI, label = "自定义（OpenAI 协议）",
        protocol = ChatProtocol.OPENAI, auth = AuthStyle.BEARER,
        defaultBaseUrl = "",
        modelsApi = ModelsApi.OPENAI_COMPAT,
        staticModels = emptyList(),
        thinkingUi = ThinkingUi.LEVELS, levels = listOf("", "low", "medium", "high"),
        noDeveloperRole = true,
    )

    /**
     * Both custom profiles have an empty defaultBaseUrl, which requireHttps rejects, so a
     * user-entered https base URL must be supplied before any endpoint can be built.
     */
    private val CUSTOM_ANTHROPIC_SPEC = ProviderSpec(
        id = CUSTOM_ANTHROPIC, label = "自定义（Anthropic 协议）",
        protocol = ChatProtocol.ANTHROPIC, auth = AuthStyle.X_API_KEY,
        defaultBaseUrl = "",
        modelsApi = ModelsApi.ANTHROPIC,
        staticModels = emptyList(),
        thinkingUi = ThinkingUi.ANTHROPIC, levels = listOf("adaptive", "budget"),
        supportsCache = true,
    )

    /**
     * The list order is the order getSpecs exposes. byId uses find, so the first matching id wins;
     * all ids listed here are distinct.
     */
    private val specs: List<ProviderSpec> = listOf(
        // 国内
        DEEPSEEK, DASHSCOPE, ZHIPU, MOONSHOT, SILICONFLOW,
        // 国际
        OPENAI, GEMINI, XAI, AZURE,
        // Anthropic
        ANTHROPIC,
        // 自定义兜底
        CUSTOM_OPENAI_SPEC, CUSTOM_ANTHROPIC_SPEC,
    )

    /**
     * Returns the held list itself through a read-only List type.
     */
    fun getSpecs(): List<ProviderSpec> = specs

    /** 按 id 取档；未知 id 统一回退到「自定义（OpenAI 协议）」。 */
    fun byId(id: String?): ProviderSpec = specs.find { it.id == id } ?: CUSTOM_OPENAI_SPEC

    /**
     * A null or unknown id resolves to OPENAI through the byId fallback.
     */
    fun protocolOf(id: String?): ChatProtocol = byId(id).protocol

    // --- 端点约定 ---

    /** 校验 https 并去掉首尾空白与末尾斜杠：拒绝非 https 的 baseUrl。 */
    fun requireHttps(baseUrl: String): String {
        val b = baseUrl.trim().trimEnd('/')
        if (b.length <= "https://".length || !b.startsWith("https://", ignoreCase = true)) {
            // chatEndpoint and modelsEndpoint do not catch this, so the exception reaches their
            // callers.
            throw ChatException(ChatError.InsecureBaseUrl)
        }
        return b
    }

    /** 按 spec 的协议拼 chat 端点（https 强校验）。 */
    fun chatEndpoint(spec: ProviderSpec, baseUrl: String): String {
        val b = requireHttps(baseUrl)
        // This when has no else branch, so it compiles only while its branches cover every
        // ChatProtocol value. Adding a protocol requires a new branch here.
        return when (spec.protocol) {
            // OPENAI 一条路（含自定义兜底，全走 Chat Completions）。
            ChatProtocol.OPENAI -> b + "/chat/completions"
            ChatProtocol.ANTHROPIC -> b + "/messages"
        }
    }

    /** 拼 /models 端点（https 强校验）。 */
    fun modelsEndpoint(baseUrl: String): String {
        // The path is the same whatever the profile, because this method takes no spec and never
        // consults modelsApi.
        val b = requireHttps(baseUrl)
        return b + "/models"
    }

    // --- 思考档位分发：按供应商方言把思考档位映射成各自 body 字段 ---

    /** OpenAI 协议的思考字段（OpenAI 方言 reasoning_effort / 国内 thinking 字段）。
     *  enabled=false 时，有思考开关的厂商显式关闭；返回 null 表示无需追加字段。 */
    fun openAiThinkingFields(spec: ProviderSpec, enabled: Boolean, level: String, budget: Int): JSONObject? {
        // Anthropic-style profiles get their thinking object from anthropicThinking instead, so
        // they add nothing here.
        if (spec.thinkingUi == ThinkingUi.ANTHROPIC) return null
        val obj = JSONObject()
        // Dispatch matches literal id strings. Custom profiles and any preset not named below fall
        // to the else branch. For moonshot, off sends thinking type disabled, a blank level sends
        // type enabled with keep all, and any other level is sent as reasoning_effort.
        when (spec.id) {
            "dashscope", "siliconflow" -> {
                // 百炼/硅基流动：思考开关走 enable_thinking；仅开思考且 budget > 0 才追加 thinking_budget。
                obj.put("enable_thinking", enabled)
                // For example, enabled with budget 0 yields {"enable_thinking":true}, and enabled
                // with budget 4096 adds "thinking_budget":4096.
                if (enabled && budget > 0) obj.put("thinking_budget", budget)
            }
            "moonshot" -> if (!enabled) obj.put("thinking", JSONObject().put("type", "disabled"))
                          else if (level.isBlank()) obj.put("thinking", JSONObject().put("type", "enabled").put("keep", "all"))
                          else obj.put("reasoning_effort", level)
            "zhipu", "deepseek" -> when {
                // For deepseek or zhipu, disabling always writes an explicit object, so this path
                // never returns null.
                !enabled -> obj.put("thinking", JSONObject().put("type", "disabled"))
                else -> {
                    obj.put("thinking", JSONObject().put("type", "enabled"))
                    // For example, level "max" yields
                    // {"thinking":{"type":"enabled"},"reasoning_effort":"max"}, while a blank
                    // level sends only the thinking object.
                    if (level.isNotBlank()) obj.put("reasoning_effort", level)
                }
            }
            else -> if (enabled && level.isNotBlank()) obj.put("reasoning_effort", level)
        }
        // An empty object is possible only from the else branch, for example when thinking is off
        // or the level is blank. It becomes null so the caller can skip the field.
        return if (obj.length() > 0) obj else null
    }

    /** Anthropic 的 thinking 对象（默认 adaptive；level=budget 且 budget>0 时为 enabled+budget_tokens）。 */
    fun anthropicThinking(enabled: Boolean, level: String, budget: Int): JSONObject =
        if (!enabled) JSONObject().put("type", "disabled")
        else if (level == "budget")
            /**
             * Any other level, or a budget of zero or less, falls back to adaptive. For example,
             * enabled with "budget" and 2048 yields {"type":"enabled","budget_tokens":2048}, and
             * with 0 yields {"type":"adaptive"}.
             */
            if (budget > 0) JSONObject().put("type", "enabled").put("budget_tokens", budget)
            else JSONObject().put("type", "adaptive")
        else JSONObject().put("type", "adaptive")
}
