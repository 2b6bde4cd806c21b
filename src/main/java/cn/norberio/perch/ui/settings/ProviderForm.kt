/*
 * Renders a provider configuration form from one immutable editor state snapshot and sends every
 * edit back through the lambdas in ProviderFormActions, so the host decides what the new state is.
 * ProviderForm resolves a ProviderSpec from the vendor id and passes both state and spec to each
 * section. The spec decides labels, placeholders, whether max output is shown and which thinking
 * controls appear. The only local state is whether each dropdown is expanded and whether the key
 * is visible, held with remember. The extension at the end builds the actions by binding the view
 * model's methods as function references.
 */
package cn.norberio.perch.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.em

import cn.norberio.perch.network.ProviderCatalog
import cn.norberio.perch.network.ProviderSpec
import cn.norberio.perch.network.ThinkingUi
import cn.norberio.perch.ui.components.ArkSwitch
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.agentBubbleShape
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.perchSans

/**
 * 服务商配置表单 — 服务商 / API 地址 / 模型清单 / 模型 ID / API Key / 思考模式 / 最大输出 token。
 *
 * 纯展示组件：读取一份 [ProviderEditorUiState] 快照，用户改动通过 [ProviderFormActions] 回调交出，
 * 不直接依赖 ViewModel（宿主可用 [toFormActions] 从 VM 适配）。
 */
@Composable
fun ProviderForm(
    state: ProviderEditorUiState,
    actions: ProviderFormActions,
    enabled: Boolean = true,
) {
    // The spec is looked up again on every recomposition from state.vendorId. Picking a vendor
    // only calls onVendorChange, so a different spec appears only once the host passes back a
    // state with the new vendorId.
    val spec = ProviderCatalog.byId(state.vendorId)

    // 1) 服务商下拉。
    VendorSelector(spec = spec, enabled = enabled, onSelect = actions.onVendorChange)

    // 2) 模型名称（自定义显示别名）。
    ArkTextField(
        value = state.displayName,
        onValueChange = actions.onDisplayNameChange,
        label = "模型名称",
        placeholder = "例如：我的主力模型",
        supportingText = "仅用于列表展示，可留空；留空时显示模型 ID。",
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    )

    // 3) API 地址（非 Azure 且与服务商默认地址不一致时提示默认地址）。
    ApiUrlField(
        state = state,
        spec = spec,
        enabled = enabled,
        onChange = actions.onBaseUrlChange,
    )

    // 4) 模型清单下拉（可刷新）。
    ModelPickerField(
        state = state,
        spec = spec,
        enabled = enabled,
        actions = actions,
    )

    // 5) 模型 ID（自由填；有清单时也可手填自定义）。
    ArkTextField(
        value = state.model,
        onValueChange = actions.onModelChange,
        label = spec.modelLabel,
        placeholder = if (spec.id == "azure") "部署名，例如 gpt-4o" else "例如 deepseek-chat",
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    )

    // 6) API Key（密文 + 显隐 + 「已保存密钥/留空保持不变」提示）。
    ApiKeyField(
        state = state,
        enabled = enabled,
        onChange = actions.onApiKeyChange,
    )

    // 7) 思考模式（开关 + 按形态副表：档位 / 预算 / Anthropic）。
    ThinkingSection(
        state = state,
        spec = spec,
        enabled = enabled,
        actions = actions,
    )

    // 8) 最大输出 token：仅在服务商需要时显示。
    if (spec.showsMaxOutput) {
        // The value stays a raw string, and any parsing or fallback to a default happens outside
        // this form. KeyboardType.Number only chooses the soft keyboard; the text reaches
        // onMaxOutputTokensChange unfiltered.
        ArkTextField(
            value = state.maxOutputTokens,
            onValueChange = actions.onMaxOutputTokensChange,
            label = "最大输出 token",
            placeholder = "8192",
            supportingText = "Anthropic 协议必填 max_tokens；留空按 8192 发送。",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
    }
}

// ══════════════════════════════ 区段实现 ══════════════════════════════

@Composable
private fun VendorSelector(
    spec: ProviderSpec,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Expansion lives in remember rather than rememberSaveable, so the menu closes on
    // configuration change or when the form leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        // Tapping opens the menu only when enabled, because FormSelectorButton leaves out the
        // clickable modifier when disabled.
        FormSelectorButton(
            text = spec.label,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            onClick = { expanded = true },
        )
        ArkDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Every spec from getSpecs becomes an item. Choosing one closes the menu first and
            // then reports only the id, never the spec object.
            ProviderCatalog.getSpecs().forEach { s ->
                DropdownMenuItem(
                    text = { Text(s.label) },
                    onClick = {
                        expanded = false
                        onSelect(s.id)
                    },
                )
            }
        }
    }
}

/**
 * Shows the base URL and marks it as an error when it differs from the vendor's default. This is
 * only a warning and never blocks or rewrites input.
 */
@Composable
private fun ApiUrlField(
    state: ProviderEditorUiState,
    spec: ProviderSpec,
    enabled: Boolean,
    onChange: (String) -> Unit,
) {
    val defaultUrl = spec.defaultBaseUrl
    val isMismatch = defaultUrl.isNotBlank() &&
        state.baseUrl.isNotBlank() &&
        spec.id != "azure" &&
        normalizeUrl(state.baseUrl) != normalizeUrl(defaultUrl)
    // The trailing action writes the default through the same onChange used for typing, so the
    // host treats it like an edit. It is disabled when the spec has no default, and the
    // placeholder then falls back to a generic hint.
    ArkTextField(
        value = state.baseUrl,
        onValueChange = onChange,
        label = "API 地址",
        placeholder = defaultUrl.ifBlank { "https://..." },
        supportingText = if (isMismatch) "当前链接不是该服务商默认 API 地址，默认地址：$defaultUrl" else null,
        isError = isMismatch,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        trailingIcon = {
            ArkTextAction(
                text = "填入默认",
                onClick = { onChange(defaultUrl) },
                enabled = enabled && defaultUrl.isNotBlank(),
            )
        },
    )
}

/**
 * A pick from the list calls onModelChange, the same callback as the free-text model ID field, so
 * it overwrites whatever was typed there.
 */
@Composable
private fun ModelPickerField(
    state: ProviderEditorUiState,
    spec: ProviderSpec,
    enabled: Boolean,
    actions: ProviderFormActions,
) {
    var expanded by remember { mutableStateOf(false) }
    val colors = ArkTheme.colors

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "模型清单",
            color = colors.ink3,
            style = TextStyle(
                fontFamily = perchSans,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.16.em,
            ),
        )
        Spacer(Modifier.height(5.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The selector takes all width left over after the refresh control, which keeps its
            // natural size.
            Box(modifier = Modifier.weight(1f)) {
                // With 12 options the label reads "选择模型（12）". An empty list both changes the label
                // and disables the button, so the menu cannot open with nothing in it.
                FormSelectorButton(
                    text = when {
                        state.modelOptions.isEmpty() -> "暂无内置清单"
                        else -> "选择模型（${state.modelOptions.size}）"
                    },
                    enabled = enabled && state.modelOptions.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { expanded = true },
                )
                ArkDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    state.modelOptions.forEach { id ->
                        DropdownMenuItem(
                            text = { Text(id) },
                            onClick = {
                                expanded = false
                                actions.onModelChange(id)
                            },
                        )
                    }
                }
            }
            // During a refresh the action is swapped for a spinner, so another refresh cannot be
            // started here until isRefreshingModels turns false.
            if (state.isRefreshingModels) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = colors.primary,
                )
            } else {
                ArkTextAction(
                    text = "刷新",
                    onClick = actions.onRefreshModels,
                    enabled = enabled,
                )
            }
        }
        // The notice row exists only while refreshNotice is non-null. Its dismiss action does not
        // take the form's enabled flag, so a notice can be cleared even while the form is
        // disabled.
        state.refreshNotice?.let { notice ->
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets a long notice wrap while the dismiss action stays visible on the
                // right.
                Text(
                    text = notice,
                    modifier = Modifier.weight(1f),
                    color = colors.ink3,
                    style = TextStyle(
                        fontFamily = perchSans,
                        fontSize = 10.sp,
                        lineHeight = 15.sp,
                    ),
                )
                ArkTextAction(
                    text = "知道了",
                    onClick = actions.onDismissRefreshNotice,
                )
            }
        }
    }
}

/**
 * Shows only apiKeyInput, never the saved key. When hasSavedKey is true, the placeholder says a
 * blank field keeps the saved key, but keeping it is up to whoever handles the state.
 */
@Composable
private fun ApiKeyField(
    state: ProviderEditorUiState,
    enabled: Boolean,
    onChange: (String) -> Unit,
) {
    // The key starts masked each time the field enters composition, because visibility is not
    // saved.
    var visible by remember { mutableStateOf(false) }
    // PasswordVisualTransformation only changes how the text is drawn; onChange still receives the
    // plain text.
    ArkTextField(
        value = state.apiKeyInput,
        onValueChange = onChange,
        label = "API Key",
        placeholder = if (state.hasSavedKey) "已保存密钥，留空则保持不变" else "粘贴服务商提供的 Key",
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            ArkTextAction(
                text = if (visible) "隐藏" else "显示",
                onClick = { visible = !visible },
                enabled = enabled,
            )
        },
    )
}

/**
 * Draws the thinking header with a hint that depends on the spec and a switch. The extra controls
 * appear only while thinking is on, and their kind depends on spec.thinkingUi.
 */
@Composable
private fun ThinkingSection(
    state: ProviderEditorUiState,
    spec: ProviderSpec,
    enabled: Boolean,
    actions: ProviderFormActions,
) {
    val colors = ArkTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes the free width, so the switch stays at the right edge and the
            // hint wraps beneath the title.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "思考模式",
                    color = colors.ink,
                    style = TextStyle(
                        fontFamily = perchSans,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.04.em,
                    ),
                )
                Spacer(Modifier.height(3.dp))
                // This when is an expression without else, so the compiler requires a branch for
                // every ThinkingUi value, and a new value must be handled here.
                val hint = when (spec.thinkingUi) {
                    ThinkingUi.LEVELS -> "关闭时不发送思考参数；部分模型无法关闭，以服务商实际行为为准。"
                    ThinkingUi.BUDGET -> "关闭时发送 enable_thinking=false；开启后可填思考预算。"
                    ThinkingUi.ANTHROPIC -> "关闭时发送 thinking.type=disabled；自适应由模型决定预算。"
                }
                Text(
                    text = hint,
                    color = colors.ink3,
                    style = TextStyle(
                        fontFamily = perchSans,
                        fontSize = 10.sp,
                        lineHeight = 15.sp,
                    ),
                )
            }
            Spacer(Modifier.width(10.dp))
            ArkSwitch(
                checked = state.thinkingEnabled,
                onCheckedChange = actions.onThinkingEnabledChange,
                enabled = enabled,
            )
        }
        // Turning thinking off only hides the sub-controls. The level and budget values in state
        // are left as they are and reappear when it is switched back on.
        if (state.thinkingEnabled) {
            Spacer(Modifier.height(8.dp))
            when (spec.thinkingUi) {
                ThinkingUi.LEVELS -> {
                    // The raw level is passed through. A blank level is shown with the spec's
                    // emptyLevelLabel through levelLabel.
                    LevelDropdown(
                        list = spec.levels,
                        selected = state.thinkingLevel,
                        spec = spec,
                        enabled = enabled,
                        onSelect = actions.onThinkingLevelChange,
                    )
                }
                ThinkingUi.BUDGET -> {
                    // The 128–32768 range in the hint is not enforced here; the text goes to
                    // onThinkingBudgetChange as typed.
                    ArkTextField(
                        value = state.thinkingBudget,
                        onValueChange = actions.onThinkingBudgetChange,
                        label = "思考预算（可选）",
                        placeholder = "留空使用平台默认",
                        supportingText = "取值范围 128–32768；留空则不发送预算字段。",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                    )
                }
                ThinkingUi.ANTHROPIC -> {
                    val levels = spec.levels
                    // A blank level is treated as "adaptive" for display and for the budget check,
                    // but nothing is written back. For example, thinkingLevel "" gives sel
                    // "adaptive", so the dropdown shows 自适应 and the budget field stays hidden
                    // until the user picks a level.
                    val sel = state.thinkingLevel.ifBlank { "adaptive" }
                    LevelDropdown(
                        list = levels,
                        selected = sel,
                        spec = spec,
                        enabled = enabled,
                        onSelect = actions.onThinkingLevelChange,
                    )
                    // The budget field is shown only for the "budget" level. Switching to another
                    // level hides it but keeps state.thinkingBudget.
                    if (sel == "budget") {
                        Spacer(Modifier.height(8.dp))
                        ArkTextField(
                            value = state.thinkingBudget,
                            onValueChange = actions.onThinkingBudgetChange,
                            label = "思考预算",
                            placeholder = "例如 8192",
                            supportingText = "1024–32000，且需小于最大输出 token。",
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Both the closed button and each menu item get their text from levelLabel, while onSelect
 * receives the raw value, for example "budget" rather than its label.
 */
@Composable
private fun LevelDropdown(
    list: List<String>,
    selected: String,
    spec: ProviderSpec,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        FormSelectorButton(
            text = levelLabel(selected, spec),
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            onClick = { expanded = true },
        )
        ArkDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            list.forEach { lvl ->
                DropdownMenuItem(
                    text = { Text(levelLabel(lvl, spec)) },
                    onClick = {
                        expanded = false
                        onSelect(lvl)
                    },
                )
            }
        }
    }
}

// 档位值 → 展示文案；空档位用服务商自定义的文案，未知档位原样显示。
private fun levelLabel(level: String, spec: ProviderSpec): String = when (level) {
    "" -> spec.emptyLevelLabel
    "adaptive" -> "自适应"
    "budget" -> "自定义预算"
    else -> level
}

/**
 * Used by all three dropdowns. clickable is applied before arkPanel and padding, so the whole
 * padded panel responds to taps. When disabled, the click modifier is dropped and the text is
 * dimmed to ink3, while the arrow keeps the same color.
 */
@Composable
private fun FormSelectorButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = ArkTheme.colors

    val shape = agentBubbleShape()

    Box(
        modifier = modifier
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .arkPanel(
                shape,
                colors.surface2,
                colors.hair,
                ArkDimens.hairline,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = if (enabled) colors.ink else colors.ink3,
                style = TextStyle(fontFamily = perchSans, fontSize = 13.sp),
            )
            Text(
                text = "▾",
                color = colors.ink3,
                style = TextStyle(fontFamily = perchSans, fontSize = 12.sp),
            )
        }
    }
}

/**
 * Wraps the Material3 DropdownMenu with the theme's shape, surface color and hairline border so
 * all menus look the same, and passes content through unchanged.
 */
@Composable
private fun ArkDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = ArkTheme.colors
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        shape = cardShape(ArkDimens.notchMd),
        containerColor = colors.surface,
        border = BorderStroke(ArkDimens.hairline, colors.hair),
        content = content,
    )
}

private fun normalizeUrl(s: String): String = s.trim().trimEnd('/')

// ══════════════════════════════ VM → FormActions 适配 ══════════════════════════════

/**
 * 把 [ProviderEditorViewModel] 的 `onXxx` 方法适配成 [ProviderFormActions]。
 */
fun ProviderEditorViewModel.toFormActions(): ProviderFormActions = ProviderFormActions(
    onVendorChange       = ::onVendorChange,
    onDisplayNameChange  = ::onDisplayNameChange,
    onBaseUrlChange      = ::onBaseUrlChange,
    onModelChange        = ::onModelChange,
    onApiKeyChange       = ::onApiKeyChange,
    onThinkingEnabledChange = ::onThinkingEnabledChange,
    onThinkingLevelChange = ::onThinkingLevelChange,
    onThinkingBudgetChange = ::onThinkingBudgetChange,
    onMaxOutputTokensChange = ::onMaxOutputTokensChange,
    onRefreshModels      = ::onRefreshModels,
    onDismissRefreshNotice = ::onDismissRefreshNotice,
)
