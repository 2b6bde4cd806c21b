package cn.norberio.perch.data

import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.data.local.PerchDatabase

import kotlin.collections.emptyList

import org.json.JSONArray

/**
 * Rows without an object, a non-blank entityId or a pack that parses are skipped; one bad row
 * never stops the rest.
 */
private suspend fun BackupService.importOperatorData(db: PerchDatabase, rows: JSONArray) {
        
        for (j in 0 until rows.length()) {
            val o = rows.optJSONObject(j) ?: continue
            val entityId = o.optString("entityId").trim()
            if (entityId.isEmpty()) continue
            val packJson = o.optString("packJson")
            val pack = OperatorPackParser.parse(packJson) ?: continue
            val existing = db.operatorDao().byId(entityId)
            // A new entity starts with the entityId as avatar, no rarity and empty aliases; an
            // existing one keeps those fields, since the copy below does not touch them.
            val base = existing ?: OperatorEntity(
                id = entityId,
                name = pack.nameCn,
                avatar = entityId,
                race = pack.race,
                operatorClass = pack.operatorClass,
                specialty = pack.branch,
                faction = pack.faction,
                rarity = null,
                aliases = OperatorPackParser.encodeImages(emptyList()),
                packJson = packJson,
                inRoster = true,
                addedAt = o.optLong("updatedAt"),
                isCustom = o.optBoolean("isCustom", false),
            )
            // Pack-derived fields and all backup settings overwrite the stored row, so importing
            // the same file twice gives the same result.
            db.operatorDao().upsert(
                base.copy(
                    name = pack.nameCn,
                    race = pack.race,
                    operatorClass = pack.operatorClass,
                    specialty = pack.branch,
                    faction = pack.faction,
                    packJson = packJson,
                    inRoster = true,
                    addedAt = o.optLong("updatedAt"),
                    packJsonBackup = o.optStringOrNull("packJsonBackup"),
                    selectedSkin = o.optStringOrNull("selectedSkin"),
                    selectedAvatar = o.optStringOrNull("selectedAvatar"),
                    customTimeMode = o.optStringOrNull("timeMode"),
                    customTimeValue = o.optStringOrNull("customTime"),
                    replyCount = o.optInt("replyCount", 3).coerceIn(1, 16),
                    replyCountWeight = o.optDouble("replyCountWeight", 0.0).toFloat(),
                    replyLengthLevel = o.optInt("replyLengthLevel", 3).coerceIn(0, 7),
                    replyLengthWeight = o.optDouble("replyLengthWeight", 0.0).toFloat(),
                    isCustom = o.optBoolean("isCustom", if (existing != null) existing.isCustom else false),
                    selectedPortraitId = o.optStringOrNull("selectedPortrait"),
                ),
            )
        }
    
    }
