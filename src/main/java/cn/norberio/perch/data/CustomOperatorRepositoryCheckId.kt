/*
 * Validates a custom operator identifier: it rejects a blank id, a pattern mismatch or "Doctor" in
 * any case, accepts an id matching excludeSelfId, then reports a Conflict if a built-in or stored
 * custom id already uses it, comparing without case. Success carries the trimmed id and an empty
 * name.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.CustomOperatorEntity

/** 校验器实现。 */
internal suspend fun CustomOperatorRepository.checkIdBody(
    entityId: String,
    excludeSelfId: String?,
): CustomOperatorResult {
    val id = entityId.trim()
    if (id.isEmpty()) return CustomOperatorResult.Invalid("请填写英文名 / ID。")
    if (!CustomOperatorRepository.ID_PATTERN.matches(id)) {
        return CustomOperatorResult.Invalid("英文名 / ID 只能使用字母、数字、下划线或连字符，长度 1–32。")
    }
    if (id.equals("Doctor", ignoreCase = true)) {
        return CustomOperatorResult.Invalid("「Doctor」是内置保留标识符，不能使用。")
    }
    // 与自身一致视为合法。
    if (excludeSelfId != null && id.equals(excludeSelfId, ignoreCase = true)) {
        return CustomOperatorResult.Success(id, "")
    }
    val db = hub.require()
    val builtIn = db.operatorDao().builtinIds()
        .firstOrNull { it.equals(id, ignoreCase = true) }
    if (builtIn != null) {
        // Shows the raw built-in id when the row is missing or its Chinese name is blank.
        val name = hub.require().operatorDao().byId(builtIn)?.nameCn?.ifBlank { builtIn } ?: builtIn
        return CustomOperatorResult.Conflict("标识符「$id」已被内置干员「$name」占用，请换一个。")
    }
    // Loads all custom definitions to compare ids.
    val taken = definitionDao.allOnce().firstOrNull { it.entityId.equals(id, ignoreCase = true) }
    if (taken != null) {
        return CustomOperatorResult.Conflict("标识符「$id」已被自定义干员「${taken.nameCn}」占用，请换一个。")
    }
    return CustomOperatorResult.Success(id, "")
}
