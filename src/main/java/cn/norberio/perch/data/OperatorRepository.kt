package cn.norberio.perch.data

import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.model.Operator
import cn.norberio.perch.data.model.OperatorSummary

import org.json.JSONObject

// ─── DB ↔ 域模型映射 ──────────────────────────────────────────────────────────

private fun OperatorEntity.toSummary(): OperatorSummary {
    // A null avatar list decodes as empty, so the summary avatar falls back to null only when
    // nothing is selected and no skins exist.
    val skins = OperatorPackParser.decodeImages(avatarPaths ?: "[]")
    return OperatorSummary(entityId, nameCn, operatorClass, faction, selectedAvatar ?: skins.firstOrNull(), isCustom)
}

/**
 * Any timeMode other than "custom" maps to "system", so unknown stored values still load.
 */
private fun OperatorEntity.toDomain(): Operator {
    val skins = OperatorPackParser.decodeImages(avatarPaths ?: "[]")
    return Operator(
        id = entityId,
        nameCn = nameCn,
        nameEn = nameEn,
        raceTw = race,
        operatorClass = operatorClass,
        branch = branch,
        faction = faction,
        avatarPath = avatarPath,
        imagePaths = OperatorPackParser.decodeImages(imagePaths),
        packJson = packJson,
        skinImages = decodeSkinImages(skinImages),
        avatarPaths = skins,
        selectedAvatar = selectedAvatar,
        selectedSkin = selectedSkin,
        timeMode = when (timeMode) {
            "custom" -> "custom"
            else -> "system"
        },
        customTime = customTime,
        replyCount = replyCount,
        replyCountWeight = replyCountWeight,
        replyLengthLevel = replyLengthLevel,
        replyLengthWeight = replyLengthWeight,
        canRestoreImages = packJsonBackup != null,
        isCustom = isCustom,
        selectedPortrait = selectedPortrait,
    )
}

/** 把 JSON 对象解析为皮肤图片映射；解析失败返回空 Map */
internal fun decodeSkinImages(raw: String?): Map<String, String> = try {
    // A null input is parsed as an empty object, giving an empty map without reaching the catch.
    val o = JSONObject(raw ?: "{}")
    // optString turns non-string values into text instead of dropping them.
    buildMap { for (k in o.keys()) put(k, o.optString(k)) }
} catch (e: Exception) { emptyMap() }
