package cn.norberio.perch.network

/**
 * 供应商的静态描述：协议、鉴权、默认地址、模型来源与思考控件等信息。
 */
data class ProviderSpec(
    val id: String,
    val label: String,
    val protocol: ChatProtocol,
    val auth: AuthStyle,
    val defaultBaseUrl: String,
    val modelsApi: ModelsApi,
    val staticModels: List<String>,
    val thinkingUi: ThinkingUi,
    /** levels 控件使用的档位值。 */
    val levels: List<String>,
    /** 发送请求时是否要求服务端返回用量。 */
    val sendIncludeUsage: Boolean = true,
    /** 模型选择项字段名。 */
    val modelLabel: String = "模型 ID",
    /** 是否显示最大输出设置。 */
    val showsMaxOutput: Boolean = false,
    /** 默认思考档位；空串表示不指定。 */
    val defaultThinkingLevel: String = "",
    /** 档位控件空值项的显示文字。 */
    val emptyLevelLabel: String = "不设置",
    /** true：system 只能是首条消息。 */
    val strictSystemFirst: Boolean = false,
    /** true：不使用 developer 角色。 */
    val noDeveloperRole: Boolean = false,
    /** true：默认不发送温度。 */
    val defaultTemperatureOff: Boolean = false,
    /** 默认思考档位的提示文字。 */
    val defaultThinkingContentHint: String = "",
    /** 额外字段的标签；空串表示无额外字段。 */
    val extraFieldLabel: String = "",
    /** 是否支持提示缓存。 */
    val supportsCache: Boolean = false,
)
