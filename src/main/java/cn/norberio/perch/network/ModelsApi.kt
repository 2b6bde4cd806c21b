package cn.norberio.perch.network

/** 模型列表端点的响应风格。 */
enum class ModelsApi {
    /**
     * Used for any style other than ANTHROPIC.
     */
    OPENAI_COMPAT, // 按供应商的鉴权方式请求，解析 data[].id
    ANTHROPIC,     // x-api-key + anthropic-version
    NONE,          // 无标准模型端点，用预设列表
}
