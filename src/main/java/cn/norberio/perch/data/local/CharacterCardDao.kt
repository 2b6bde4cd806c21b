/*
 * Room queries over character_cards: write cards with upsert, detect an empty table with count,
 * and read one card by age or id.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface CharacterCardDao {

    /**
     * A card with an existing id updates that row in place.
     */
    @Upsert
    suspend fun upsert(entity: CharacterCardEntity)

    /** 种子存在性检测：表0行即表示需写入预设卡 */
    @Query("SELECT COUNT(*) FROM character_cards")
    suspend fun count(): Int

    /** 取创建最早的一行作为主聊天默认绑定卡；表空时为 null */
    @Query("SELECT * FROM character_cards ORDER BY createdAt ASC LIMIT 1")
    suspend fun first(): CharacterCardEntity?

    /** 按 id 取卡 */
    @Query("SELECT * FROM character_cards WHERE id = :id")
    suspend fun byId(id: String): CharacterCardEntity?
}
