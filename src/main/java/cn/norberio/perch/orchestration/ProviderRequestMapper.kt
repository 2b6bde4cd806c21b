/*
 * Builds a network-ready ChatRequest from a stored provider and a message list. It looks up the
 * vendor's spec by vendorId, which supplies the protocol, auth style and usage flag, and copies
 * the thinking settings into a ThinkingConfig.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.network.ChatMessage
import cn.norberio.perch.network.ChatProtocol
import cn.norberio.perch.network.ChatRequest
import cn.norberio.perch.network.ProviderCatalog
import cn.norberio.perch.network.ThinkingConfig
import cn.norberio.perch.security.RuntimeConfig

/**
 * Fallback max_tokens, applied only on the Anthropic protocol when there is neither an override
 * nor a positive output limit.
 */
private const val ANTHROPIC_DEFAULT_MAX_TOKENS = 8192

/**
 * 解析一个提供方为联网可用的 [ChatRequest]。
 *
 * 未显式给出 [maxTokensOverride] 时，只有 Anthropic 协议会带上 max_tokens：
 * 设置页给了输出上限时用设置值，没给时落到一个默认值。
 */
fun RuntimeConfig.Provider.toChatRequest(
    messages: List<ChatMessage>,
    maxTokensOverride: Int? = null,
): ChatRequest {
    val spec = ProviderCatalog.byId(vendorId)
    // maxTokens precedence: an override wins on any protocol; otherwise a positive
    // maxOutputTokens, but only for Anthropic; otherwise 8192 for Anthropic and null for the rest.
    // For example, Anthropic with a limit of 0 gets 8192, and a non-Anthropic provider set to 4096
    // gets null.
    return ChatRequest(
        baseUrl = baseUrl,
        apiKey = apiKey,
        model = model,
        messages = messages,
        protocol = spec.protocol,
        authStyle = spec.auth,
        thinking =
            ThinkingConfig(
                vendorId = vendorId,
                enabled = thinkingEnabled,
                level = thinkingLevel,
                budgetTokens = thinkingBudget,
            ),
        maxTokens =
            maxTokensOverride ?: maxOutputTokens
                ?.takeIf { it > 0 }
                ?.takeIf { spec.protocol == ChatProtocol.ANTHROPIC }
                ?: if (spec.protocol == ChatProtocol.ANTHROPIC) ANTHROPIC_DEFAULT_MAX_TOKENS else null,
        includeUsage = spec.sendIncludeUsage,
    )
}
