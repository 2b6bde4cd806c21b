/*
 * Declares the Room database with five entity tables at schema version 2 and one DAO accessor for
 * each. Its companion holds the file name and the migration that upgrades a version 1 file. Room
 * runs that step only when MIGRATIONS is handed to the builder.
 */
package cn.norberio.perch.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        ProviderConfigEntity::class,
        TokenUsageEntity::class,
        CustomOperatorEntity::class,
        CustomOperatorPortraitEntity::class,
        MigrationMetaEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class SharedDatabase : RoomDatabase() {
    abstract fun providerConfigDao(): ProviderConfigDao
    abstract fun tokenUsageDao(): TokenUsageDao
    abstract fun customOperatorDao(): CustomOperatorDao
    abstract fun customOperatorPortraitDao(): CustomOperatorPortraitDao
    abstract fun migrationMetaDao(): MigrationMetaDao

    companion object {
        const val DATABASE_NAME = "perch_shared.db"

        /**
         * Moves a database from version 1 to version 2 by adding the portrait and migration_meta
         * tables. Every statement uses IF NOT EXISTS, so it does no harm when the table or index
         * is already there.
         */
        val MIGRATION_1_2: Migration =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // The column types, NOT NULL flags, default and primary key must match what
                    // Room derives from CustomOperatorPortraitEntity. Otherwise Room's schema
                    // check after the migration throws.
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `custom_operator_portrait` (" +
                            "`id` TEXT NOT NULL, " +
                            "`characterId` TEXT NOT NULL, " +
                            "`label` TEXT NOT NULL, " +
                            "`path` TEXT NOT NULL, " +
                            "`description` TEXT NOT NULL DEFAULT '', " +
                            "`createdAt` INTEGER NOT NULL, " +
                            "`sortOrder` INTEGER NOT NULL, " +
                            "PRIMARY KEY(`id`))",
                    )
                    // The name follows Room's default index_table_column pattern, which Room
                    // compares against the index declared on the entity.
                    db.execSQL(
                        "CREATE INDEX IF NOT EXISTS `index_custom_operator_portrait_characterId` " +
                            "ON `custom_operator_portrait` (`characterId`)",
                    )
                    // Neither column has a default, so each insert must supply both key and
                    // doneAt.
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `migration_meta` (" +
                            "`key` TEXT NOT NULL, " +
                            "`doneAt` INTEGER NOT NULL, " +
                            "PRIMARY KEY(`key`))",
                    )
                }
            }

        /**
         * Takes the array form that addMigrations accepts. It now holds only the 1-to-2 step.
         */
        val MIGRATIONS: Array<Migration> = arrayOf(MIGRATION_1_2)
    }
}
