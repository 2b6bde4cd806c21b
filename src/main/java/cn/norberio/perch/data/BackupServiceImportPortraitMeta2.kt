package cn.norberio.perch.data

import cn.norberio.perch.data.local.OperatorPortraitEntity
import cn.norberio.perch.data.local.PerchDatabase

import org.json.JSONArray

/**
 * Rows need non-empty id, characterId and fileName, each trimmed.
 */
private suspend fun BackupService.importPortraitMeta(db: PerchDatabase, personaId: String, rows: JSONArray) {
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            val characterId = o.optString("characterId").trim()
            val fileName = o.optString("fileName").trim()
            if (id.isEmpty() || characterId.isEmpty() || fileName.isEmpty()) continue
            // A fileName with ".." or '/' could point outside this persona's image folder, so the
            // row is dropped.
            if (fileName.contains("..") || fileName.contains('/')) continue
            db.operatorPortraitDao().upsert(
                OperatorPortraitEntity(
                    id = id,
                    characterId = characterId,
                    label = o.optString("label").ifBlank { "立绘" },
                    imageUrl = "local:operator_images/$personaId/$fileName",
                    description = o.optString("description"),
                    source = "upload",
                    createdAt = o.optLong("createdAt"),
                    sortOrder = o.optInt("sortOrder", 0),
                ),
            )
        }
    
    }
