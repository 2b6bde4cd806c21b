package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/**
 * Insert adapter that upserts rows into the custom_operator_portrait table.
 */
public class CustomOperatorPortraitInsertAdapter internal constructor() :
    EntityInsertAdapter<CustomOperatorPortraitEntity>() {
  /**
   * A row with an existing id is replaced as a whole, so every field, including createdAt and
   * sortOrder, must be supplied again.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `custom_operator_portrait` (`id`,`characterId`,`label`,`path`,`description`,`createdAt`,`sortOrder`) VALUES (?,?,?,?,?,?,?)"

  /**
   * Placeholder indexes must match the column order in createQuery.
   */
  protected override fun bind(statement: SQLiteStatement, entity: CustomOperatorPortraitEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.characterId)
    statement.bindText(3, entity.label)
    statement.bindText(4, entity.path)
    statement.bindText(5, entity.description)
    statement.bindLong(6, entity.createdAt)
    statement.bindLong(7, entity.sortOrder.toLong())
  }
}
