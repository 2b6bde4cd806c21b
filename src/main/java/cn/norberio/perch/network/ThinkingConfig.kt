package cn.norberio.perch.network

/**
 * 单个供应商的思考配置。
 *
 * @property vendorId 供应商 id。
 * @property enabled 是否开启思考。
 * @property level 用户选的档位值（如 "high"/"xhigh"）；空串表示“不设置”。
 * @property budgetTokens 思考预算 token。
 */
data class ThinkingConfig(
    val vendorId: String,
    val enabled: Boolean,
    val level: String = "",
    val budgetTokens: Int = 0,
)
