package cn.norberio.perch.network

/**
 * 将底层网络/HTTP 错误与用户可读的消息解耦。
 */
sealed class ChatError(val userMessage: String) {

    /** HTTP 401 / 403：认证失败或无权限 */
    data object InvalidKey : ChatError("API Key 无效或无访问权限（401/403），请在设置中检查。")

    /** 未配置 API Key */
    data object MissingApiKey : ChatError("尚未配置 API Key，请先在设置中填写。")

    /** 未配置 Base URL */
    data object MissingBaseUrl : ChatError("尚未填写 API 地址，请先在模型设置中填写。")

    /** Base URL 非法（非 https） */
    data object InsecureBaseUrl : ChatError("API 地址必须使用 https://，明文 http 会泄露 Key，请修改后再试。")

    /** 429：触发限流 */
    data object RateLimited : ChatError("请求过于频繁，服务商已限流（429），请稍后重试。")

    /** 其他 HTTP 错误 */
    data class Server(val code: Int, val detail: String) : ChatError("服务商返回错误（HTTP $code）：$detail")

    /** 网络不可用 */
    data object Network : ChatError("网络不可用或连接中断，请检查网络后重试。")

    /** 超时 */
    data object Timeout : ChatError("请求超时，请检查网络或稍后重试。")

    /** 未知错误 */
    data object Unknown : ChatError("发生未知错误，请重试。")
}
