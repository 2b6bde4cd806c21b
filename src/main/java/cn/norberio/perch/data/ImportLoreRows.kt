/*
 * Copies lore entries from a JSON array into the database with one upsert per object that has a
 * non-blank id. Fields that are missing get fixed defaults, for example position "prefix",
 * priority 0 and enabled true.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.LoreEntryEntity
import cn.norberio.perch.data.local.PerchDatabase
import org.json.JSONArray

internal suspend fun importLoreRows(
    rows: JSONArray,
    db: PerchDatabase,
    service: BackupService,
) {
    for (idx in 0 until rows.length()) {
        // Elements that are not objects are skipped without error. The id is trimmed, so " a " is
        // stored as "a" and a whitespace-only id is dropped at the next check.
        val r = rows.optJSONObject(idx) ?: continue
        val id = r.optString("id").trim()
        if (id.isEmpty()) continue
        db.loreEntryDao().upsert(
            LoreEntryEntity(
                id = id,
                title = r.optString("title"),
                keywords = r.optString("keywords"),
                content = r.optString("content"),
                position = r.optString("position", "prefix"),
                priority = r.optInt("priority", 0),
                enabled = r.optBoolean("enabled", true),
                preventRecursion = r.optBoolean("preventRecursion", true),
                isIpConstraint = r.optBoolean("isIpConstraint", false),
                createdAt = r.optLong("createdAt"),
                operatorId = with(service) { r.optStringOrNull("operatorId") },
            ),
        )
    }
}
