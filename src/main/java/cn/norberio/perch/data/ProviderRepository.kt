package cn.norberio.perch.data

import cn.norberio.perch.data.local.ProviderConfigEntity

/** 把 Room 行转成展示模型;缺省列给默认值,有 IV 和密文才算存有密钥。 */
private fun ProviderConfigEntity.toDomain(): ProviderConfig = ProviderConfig(
    id = id,
    displayName = displayName ?: "",
    vendorId = vendorId ?: "custom_openai",
    protocol = protocol ?: "OPENAI",
    baseUrl = baseUrl,
    model = model,
    hasKey = !keyIv.isNullOrBlank() && !keyCipher.isNullOrBlank(),
    sortOrder = sortOrder,
    thinkingEnabled = (thinkingEnabled ?: 0) != 0,
    thinkingLevel = thinkingLevel ?: "",
    thinkingBudget = thinkingBudget ?: 0,
    maxOutputTokens = maxOutputTokens ?: 0,
)
