/*
 * Validates an edited pack for one operator row and then writes it, as the body behind
 * savePackText. The text is formatted and parsed first. Each protected field is then compared with
 * the stored pack, and the first mismatch returns ImmutableField before any write. Custom
 * operators must update their shared definition before the row changes.
 */
package cn.norberio.perch.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存一份「电子档案」文本。负责：
 * 作用域校验（实体 ID、中文名、种族、职业、分支、阵营、别名、立绘名均不可改）
 * → 写回（自定义成员同步更新公共定义）→ 冻结原档 + 标记已改写。
 */
internal suspend fun OperatorRepository.savePackTextBody(id: String, text: String): PackSaveResult = withContext(Dispatchers.IO) {
    // 先规范化再校验，落盘的始终是规范化后的文本
    val formatted = when (val f = OperatorPackParser.format(text)) {
        is OperatorPackParser.FormatResult.Ok -> f.text
        is OperatorPackParser.FormatResult.Error -> return@withContext PackSaveResult.InvalidJson(f.detail)
    }
    // Text that formats but does not parse is reported as MissingName, before the row is looked
    // up.
    val newPack = OperatorPackParser.parse(formatted) ?: return@withContext PackSaveResult.MissingName
    val op = operatorDao.byId(id) ?: return@withContext PackSaveResult.NotFound

    // 拒绝修改实体 ID、中文名、种族、职业、分支、阵营 / 别名 / 立绘名等全局检索与立绘映射字段
    val oldPack = OperatorPackParser.parse(op.packJson)
        ?: return@withContext PackSaveResult.ImmutableField("无法校验原档案，已阻止保存。")
    // Both the new and the stored pack must carry the row's entity ID.
    if (newPack.entityId != op.entityId || oldPack.entityId != op.entityId) {
        return@withContext PackSaveResult.ImmutableField("实体 ID 不可修改。")
    }
    if (newPack.nameCn != oldPack.nameCn) {
        return@withContext PackSaveResult.ImmutableField("中文名不可修改（会影响列表排序与搜索）。")
    }
    if (newPack.race != oldPack.race ||
        newPack.operatorClass != oldPack.operatorClass ||
        newPack.branch != oldPack.branch ||
        newPack.faction != oldPack.faction
    ) {
        return@withContext PackSaveResult.ImmutableField("种族 / 职业 / 分支 / 阵营不可修改（会影响全局检索）。")
    }
    if (OperatorPackParser.aliases(op.packJson) != OperatorPackParser.aliases(formatted)) {
        return@withContext PackSaveResult.ImmutableField("别名不可修改（会影响全局检索）。")
    }
    // Skin keys are compared as sets, so reordering passes: [a, b] against [b, a] is accepted,
    // while renaming b to c is not.
    if (OperatorPackParser.skinKeys(op.packJson).toSet() != OperatorPackParser.skinKeys(formatted).toSet()) {
        return@withContext PackSaveResult.ImmutableField("立绘名称不可修改（会影响立绘与图片的映射）。")
    }

    // 自定义成员：同步更新公共定义
    if (op.isCustom) {
        // A failed definition write stops here and leaves the operator row unchanged.
        if (!customOperatorRepository.updateDefinition(op.entityId, formatted)) {
            return@withContext PackSaveResult.ImmutableField("公共定义写入失败，档案可能未同步到其他博士人格，请重试。")
        }
    }

    // 冻结原档：已有 backup 时保留，否则把当前档案存为 backup
    val backup = op.packJsonBackup ?: op.packJson
    // The selected skin survives the save unless the new text no longer lists it.
    val keptSkin = keepOrResetSkin(op.selectedSkin, formatted)
    // Saving always marks the row user-edited, and copies the checked fields back unchanged.
    operatorDao.update(
        op.copy(
            nameCn = newPack.nameCn,
            entityId = newPack.entityId,
            race = newPack.race,
            operatorClass = newPack.operatorClass,
            branch = newPack.branch,
            faction = newPack.faction,
            packJson = formatted,
            userEdited = true,
            updatedAt = System.currentTimeMillis(),
            packJsonBackup = backup,
            selectedSkin = keptSkin,
        )
    )
    PackSaveResult.Success(newPack.nameCn)
}
