package cn.norberio.perch.security

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 执行层使用的服务商快照(密钥已解密,只在内存里)。由 ProviderRepository.refreshRuntime 整体替换,
 * 聊天、记忆总结与各页面从这里读取,顺序即用户在服务商列表里排的顺序。
 */
object RuntimeConfig {
    /** 一个可直接发请求的服务商配置。 */
    data class Provider(
        val id: String,
        val baseUrl: String,
        val model: String,
        val apiKey: String,
        val displayName: String,
        val vendorId: String,
        val protocol: String,
        val thinkingEnabled: Boolean,
        val thinkingLevel: String,
        val thinkingBudget: Int,
        val maxOutputTokens: Int,
    ) {
        /** 地址、模型与密钥都填了才算可用。 */
        val isComplete: Boolean
            get() = baseUrl.isNotBlank() && model.isNotBlank() && apiKey.isNotBlank()

        /** 展示用名字:displayName 为空白则用 model。 */
        val shownName: String get() = displayName.ifBlank { model }
    }

    private val _providers = MutableStateFlow<List<Provider>>(emptyList())

    /** 全部服务商,按排序。 */
    val providers: StateFlow<List<Provider>> = _providers.asStateFlow()

    /** 当前可用(配置完整)的服务商,按排序。 */
    val usable: List<Provider> get() = _providers.value.filter { it.isComplete }

    /** 用新列表整体替换快照。 */
    fun replaceAll(list: List<Provider>) {
        _providers.value = list.toList()
    }
}
