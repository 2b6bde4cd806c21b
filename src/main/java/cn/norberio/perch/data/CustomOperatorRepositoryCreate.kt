/*
 * Creates a custom operator. It checks the id and Chinese name, then builds a pack from the
 * trimmed input and requires it to parse. Next it saves the optional avatar. In one runCatching it
 * upserts the definition and, if an avatar exists, a first portrait row. Success triggers
 * syncActive; failure deletes the operator's files.
 */
package cn.norberio.perch.data

import android.net.Uri

import cn.norberio.perch.data.local.CustomOperatorEntity
import cn.norberio.perch.data.local.CustomOperatorPortraitEntity

import java.util.UUID

import kotlin.ranges.coerceIn
import kotlin.text.take

/** 创建实现。 */
internal suspend fun CustomOperatorRepository.createBody(
    input: CustomOperatorPackBuilder.Input,
    avatarUri: Uri?,
    replyCount: Int,
    replyCountWeight: Float,
    replyLengthLevel: Int,
    replyLengthWeight: Float,
    initialMood: String,
    initialStatus: String,
): CustomOperatorResult {
    val id = input.entityId.trim()
    // Any Invalid or Conflict from checkId is returned unchanged, so nothing is written.
    val conflict = checkId(id, excludeSelfId = null)
    if (conflict !is CustomOperatorResult.Success) return conflict

    val name = input.nameCn.trim()
    if (name.isEmpty()) return CustomOperatorResult.Invalid("请填写中文名。")
    // The copy holds the trimmed values so the pack matches the stored fields.
    val cleaned = input.copy(entityId = id, nameCn = name)
    val pack = CustomOperatorPackBuilder.build(cleaned)
    if (OperatorPackParser.parse(pack) == null) {
        return CustomOperatorResult.Invalid("档案内容不完整，无法生成干员。")
    }

    var portrait = ""
    if (avatarUri != null) {
        // A null path returns Invalid before any database write. With no avatar, portrait stays
        // empty and no portrait row is added.
        portrait = files.saveNewPortrait(id, avatarUri)
            ?: return CustomOperatorResult.Invalid("图片保存失败，请重新选择。")
    }

    val now = System.currentTimeMillis()
    return runCatching {
        // Values are clamped before storage: replyCount 20 becomes 16 and replyLengthLevel -1
        // becomes 0. After trimming, mood keeps up to 5 characters and status up to 60.
        definitionDao.upsert(
            CustomOperatorEntity(
                entityId = id,
                nameCn = name,
                packJson = pack,
                avatarPath = portrait,
                replyCount = replyCount.coerceIn(1, 16),
                replyCountWeight = replyCountWeight.coerceIn(0f, 1f),
                replyLengthLevel = replyLengthLevel.coerceIn(0, 7),
                replyLengthWeight = replyLengthWeight.coerceIn(0f, 1f),
                initialMood = initialMood.trim().take(5),
                initialStatus = initialStatus.trim().take(60),
                createdAt = now,
                updatedAt = now,
            ),
        )
        // 头像同时登记为第一张立绘。
        if (portrait.isNotBlank()) {
            // The portrait row shares the same timestamp as the operator and sorts first
            // (sortOrder = 0).
            shared.customOperatorPortraitDao().upsert(
                CustomOperatorPortraitEntity(
                    id = UUID.randomUUID().toString(),
                    characterId = id,
                    label = "立绘 1",
                    path = portrait,
                    createdAt = now,
                    sortOrder = 0,
                ),
            )
        }
    }.fold(
        onSuccess = {
            sync.syncActive()
            CustomOperatorResult.Success(id, name)
        },
        onFailure = {
            // 保存失败时删除该干员的文件。
            files.deleteAll(id)
            CustomOperatorResult.Invalid("保存失败，请重试。")
        },
    )
}
