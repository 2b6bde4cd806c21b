package cn.norberio.perch.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.ProviderInput
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.network.ChatClient
import cn.norberio.perch.network.ChatException
import cn.norberio.perch.network.ChatMessage
import cn.norberio.perch.network.ChatStreamEvent
import cn.norberio.perch.network.ModelCatalogClient
import cn.norberio.perch.network.ProviderCatalog
import cn.norberio.perch.orchestration.toChatRequest
import cn.norberio.perch.security.RuntimeConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

/**
 * 服务商编辑页的 ViewModel。[providerId] 为 "new" 时是空白的新增表单,否则载入该配置。
 *
 * 未保存的输入随每次改动写进 [ProviderDraftStore](按 id 区分),离开再回来仍在;
 * 保存(新增走 [ProviderRepository.add],编辑走 [ProviderRepository.update])或删除后清掉草稿,
 * 并刷新执行层快照。
 */
class ProviderEditorViewModel(
    private val providerId: String,
    private val providerRepository: ProviderRepository,
    private val chatClient: ChatClient,
    private val modelCatalogClient: ModelCatalogClient,
) : ViewModel() {
    private val isNew = providerId == NEW_ID

    private val _state = MutableStateFlow(ProviderEditorUiState(isNew = isNew, loading = !isNew))
    val state: StateFlow<ProviderEditorUiState> = _state.asStateFlow()

    init {
        if (isNew) {
            val spec = ProviderCatalog.getSpecs().first()
            _state.value = applyDraft(
                _state.value.copy(
                    vendorId = spec.id,
                    baseUrl = spec.defaultBaseUrl,
                    thinkingLevel = spec.defaultThinkingLevel,
                    modelOptions = spec.staticModels,
                ),
            )
        } else {
            viewModelScope.launch {
                val config = providerRepository.byId(providerId)
                if (config == null) {
                    _state.update { it.copy(loading = false, message = "该配置已不存在。") }
                    return@launch
                }
                val loaded = _state.value.copy(
                    loading = false,
                    vendorId = config.vendorId,
                    displayName = config.displayName,
                    baseUrl = config.baseUrl,
                    model = config.model,
                    hasSavedKey = config.hasKey,
                    thinkingEnabled = config.thinkingEnabled,
                    thinkingLevel = config.thinkingLevel,
                    thinkingBudget = config.thinkingBudget.takeIf { it > 0 }?.toString().orEmpty(),
                    maxOutputTokens = config.maxOutputTokens.takeIf { it > 0 }?.toString().orEmpty(),
                    modelOptions = ProviderCatalog.byId(config.vendorId).staticModels,
                )
                _state.value = applyDraft(loaded)
            }
        }
    }

    /** 换服务商:地址仍是旧服务商默认值(或为空)时换成新默认值,思考档位与模型清单一并重置。 */
    fun onVendorChange(vendorId: String) = edit { s ->
        val old = ProviderCatalog.byId(s.vendorId)
        val spec = ProviderCatalog.byId(vendorId)
        val keepUrl = s.baseUrl.isNotBlank() && s.baseUrl.trim() != old.defaultBaseUrl
        s.copy(
            vendorId = spec.id,
            baseUrl = if (keepUrl) s.baseUrl else spec.defaultBaseUrl,
            thinkingLevel = spec.defaultThinkingLevel,
            modelOptions = spec.staticModels,
            refreshNotice = null,
        )
    }

    fun onDisplayNameChange(value: String) = edit { it.copy(displayName = value) }

    fun onBaseUrlChange(value: String) = edit { it.copy(baseUrl = value) }

    fun onModelChange(value: String) = edit { it.copy(model = value) }

    fun onApiKeyChange(value: String) = edit { it.copy(apiKeyInput = value) }

    fun onThinkingEnabledChange(value: Boolean) = edit { it.copy(thinkingEnabled = value) }

    fun onThinkingLevelChange(value: String) = edit { it.copy(thinkingLevel = value) }

    fun onThinkingBudgetChange(value: String) = edit { it.copy(thinkingBudget = value.filter(Char::isDigit)) }

    fun onMaxOutputTokensChange(value: String) = edit { it.copy(maxOutputTokens = value.filter(Char::isDigit)) }

    /** 拉取模型清单:优先用新输入的 Key,否则用已保存的 Key。 */
    fun onRefreshModels() {
        val s = _state.value
        if (s.isRefreshingModels) return
        _state.update { it.copy(isRefreshingModels = true, refreshNotice = null) }
        viewModelScope.launch {
            val notice = try {
                val result = modelCatalogClient.fetch(ProviderCatalog.byId(s.vendorId), s.baseUrl.trim(), currentKey(s))
                _state.update { it.copy(modelOptions = result.models) }
                if (result.usedStatic) "该服务商没有模型列表接口，已显示内置清单。" else "已获取 ${result.models.size} 个模型。"
            } catch (e: ChatException) {
                "获取模型清单失败：${e.error.userMessage}"
            }
            _state.update { it.copy(isRefreshingModels = false, refreshNotice = notice) }
        }
    }

    fun onDismissRefreshNotice() {
        _state.update { it.copy(refreshNotice = null) }
    }

    /** 用当前表单发一条极短的请求,收到第一段回复即算连通。 */
    fun onTestConnection() {
        val s = _state.value
        if (s.testing) return
        _state.update { it.copy(testing = true, message = null) }
        viewModelScope.launch {
            val message = try {
                val request = runtimeOf(s, currentKey(s)).toChatRequest(listOf(ChatMessage("user", "ping")), maxTokensOverride = 16)
                chatClient.stream(request).first { it is ChatStreamEvent.Delta || it is ChatStreamEvent.Completed }
                "连接成功。"
            } catch (e: CancellationException) {
                throw e
            } catch (e: ChatException) {
                "连接失败：${e.error.userMessage}"
            } catch (e: Exception) {
                "连接失败：${e.message ?: "未知错误"}"
            }
            _state.update { it.copy(testing = false, message = message) }
        }
    }

    /** 保存:新增或更新,成功后刷新执行层并清掉草稿。Key 留空表示保留已存密钥。 */
    fun onSave() {
        val s = _state.value
        if (s.saving || s.loading) return
        val problem = when {
            s.baseUrl.isBlank() -> "请填写 API 地址。"
            s.model.isBlank() -> "请填写模型 ID。"
            else -> null
        }
        if (problem != null) {
            _state.update { it.copy(message = problem) }
            return
        }
        _state.update { it.copy(saving = true, message = null) }
        viewModelScope.launch {
            try {
                val input = ProviderInput(
                    displayName = s.displayName.trim(),
                    vendorId = s.vendorId,
                    protocol = ProviderCatalog.protocolOf(s.vendorId).name,
                    baseUrl = s.baseUrl,
                    model = s.model,
                    thinkingEnabled = s.thinkingEnabled,
                    thinkingLevel = s.thinkingLevel,
                    thinkingBudget = s.thinkingBudget.toIntOrNull() ?: 0,
                    maxOutputTokens = s.maxOutputTokens.toIntOrNull() ?: 0,
                )
                if (isNew) providerRepository.add(input, s.apiKeyInput) else providerRepository.update(providerId, input, s.apiKeyInput)
                providerRepository.refreshRuntime()
                ProviderDraftStore.clear(providerId)
                _state.update { it.copy(saving = false, finished = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(saving = false, message = "保存失败：${e.message ?: "未知错误"}") }
            }
        }
    }

    /** 删除当前配置(新增表单只丢弃草稿)。 */
    fun onDelete() {
        viewModelScope.launch {
            if (!isNew) {
                providerRepository.delete(providerId)
                providerRepository.refreshRuntime()
            }
            ProviderDraftStore.clear(providerId)
            _state.update { it.copy(finished = true) }
        }
    }

    fun onDismissMessage() {
        _state.update { it.copy(message = null) }
    }

    private fun edit(change: (ProviderEditorUiState) -> ProviderEditorUiState) {
        val next = _state.updateAndGet(change)
        ProviderDraftStore.put(
            providerId,
            ProviderDraftStore.Draft(
                vendorId = next.vendorId,
                displayName = next.displayName,
                baseUrl = next.baseUrl,
                model = next.model,
                apiKey = next.apiKeyInput,
                thinkingEnabled = next.thinkingEnabled,
                thinkingLevel = next.thinkingLevel,
                thinkingBudget = next.thinkingBudget,
                maxOutputTokens = next.maxOutputTokens,
            ),
        )
    }

    private fun applyDraft(base: ProviderEditorUiState): ProviderEditorUiState {
        val d = ProviderDraftStore.get(providerId) ?: return base
        return base.copy(
            vendorId = d.vendorId,
            displayName = d.displayName,
            baseUrl = d.baseUrl,
            model = d.model,
            apiKeyInput = d.apiKey,
            thinkingEnabled = d.thinkingEnabled,
            thinkingLevel = d.thinkingLevel,
            thinkingBudget = d.thinkingBudget,
            maxOutputTokens = d.maxOutputTokens,
            modelOptions = ProviderCatalog.byId(d.vendorId).staticModels,
        )
    }

    private suspend fun currentKey(s: ProviderEditorUiState): String =
        s.apiKeyInput.trim().ifBlank { if (isNew) "" else providerRepository.decryptKey(providerId).orEmpty() }

    private fun runtimeOf(s: ProviderEditorUiState, apiKey: String) = RuntimeConfig.Provider(
        id = providerId,
        baseUrl = s.baseUrl.trim(),
        model = s.model.trim(),
        apiKey = apiKey,
        displayName = s.displayName.trim(),
        vendorId = s.vendorId,
        protocol = ProviderCatalog.protocolOf(s.vendorId).name,
        thinkingEnabled = s.thinkingEnabled,
        thinkingLevel = s.thinkingLevel,
        thinkingBudget = s.thinkingBudget.toIntOrNull() ?: 0,
        maxOutputTokens = s.maxOutputTokens.toIntOrNull() ?: 0,
    )

    private companion object {
        const val NEW_ID = "new"
    }
}
