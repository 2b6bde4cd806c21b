/*
 * Restores each character's memory state from a JSON array, overwriting per character. For every
 * object with a non-blank characterId, the character's memories, status and trust events are
 * deleted first. Then whichever status, config, memories and trustEvents sections are present are
 * written. Memory config is never deleted beforehand, so an object without "config" keeps the
 * character's existing config. A section that is absent leaves the cleared tables empty for that
 * character.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.MemoryConfigEntity
import cn.norberio.perch.data.local.MemoryEntity
import cn.norberio.perch.data.local.PerchDatabase
import cn.norberio.perch.data.local.StatusEntity
import cn.norberio.perch.data.local.TrustEventEntity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal suspend fun importMemoryRows(
    characters: JSONArray,
    count: Ref.IntRef,
    db: PerchDatabase,
) {
    for (idx in 0 until characters.length()) {
        val c = characters.optJSONObject(idx) ?: continue
        val cid = c.optString("characterId").trim()
        if (cid.isEmpty()) continue
        // The caller's counter goes up once per accepted character. This happens before any
        // database write, so it also counts characters whose later writes throw.
        count.element++

        // overwrite-by-character：先按角色级删掉旧的
        db.memoryDao().deleteByCharacter(cid)
        db.statusDao().delete(cid)
        db.trustEventDao().deleteByCharacter(cid)

        // Trust has a floor but no ceiling here: -150 becomes -100, and 250 stays 250.
        c.optJSONObject("status")?.let { st ->
            db.statusDao().upsert(
                StatusEntity(
                    characterId = cid,
                    mood = st.optString("mood"),
                    status = st.optString("status"),
                    trust = st.optInt("trust", 0).coerceAtLeast(-100),
                ),
            )
        }

        // Missing config fields default to 10 trigger rounds, max counts of 100 short, 50 mid and
        // 20 long, and cutoff 0.
        c.optJSONObject("config")?.let { cf ->
            db.memoryConfigDao().upsert(
                MemoryConfigEntity(
                    characterId = cid,
                    shortTermTriggerRounds = cf.optInt("shortTermTriggerRounds", 10),
                    shortTermMaxCount = cf.optInt("shortTermMaxCount", 100),
                    midTermMaxCount = cf.optInt("midTermMaxCount", 50),
                    longTermMaxCount = cf.optInt("longTermMaxCount", 20),
                    historyCutoff = cf.optLong("historyCutoff", 0L),
                ),
            )
        }

        c.optJSONArray("memories")?.let { ms ->
            for (m in 0 until ms.length()) {
                val o = ms.optJSONObject(m) ?: continue
                // Memories are inserted rather than upserted. The earlier delete keeps the stored
                // list equal to the imported one. Weight defaults to 3.
                db.memoryDao().insert(
                    MemoryEntity(
                        characterId = cid,
                        memoryType = o.optString("memoryType"),
                        content = o.optString("content"),
                        weight = o.optInt("weight", 3),
                        timestamp = o.optLong("timestamp"),
                    ),
                )
            }
        }

        c.optJSONArray("trustEvents")?.let { evs ->
            for (e in 0 until evs.length()) {
                val o = evs.optJSONObject(e) ?: continue
                // Trust event deltas default to 0 and are stored as given. The status trust value
                // is read from its own field, not summed from these events.
                db.trustEventDao().insert(
                    TrustEventEntity(
                        characterId = cid,
                        delta = o.optInt("delta", 0),
                        fact = o.optString("fact"),
                        createdAt = o.optLong("createdAt"),
                    ),
                )
            }
        }
    }
}
