/*
 * Defines the app's Room database: fourteen entity tables at schema version 17, one DAO accessor
 * per data area, and the SQL steps that move an older file up to that version. Each Migration
 * object covers one version step and runs its statements in order, so later steps can rely on
 * tables and columns made by earlier ones. Steps 1→2 through 16→17 form an unbroken chain, so a
 * file at any version from 1 to 16 can reach 17. MIGRATIONS collects every step, ready to hand to
 * a Room builder. With no exported schema, the SQL in each step must match the entity classes by
 * hand.
 */
package cn.norberio.perch.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the end version of the newest migration (16→17 here). After migrating,
 * Room checks the resulting tables against these entities and throws on any difference in columns,
 * types, nullability, primary keys or indices.
 */
@Database(
    entities = [
        CharacterCardEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        LoreEntryEntity::class,
        OperatorEntity::class,
        ImportMetaEntity::class,
        MemoryEntity::class,
        StatusEntity::class,
        MemoryConfigEntity::class,
        ProviderConfigEntity::class,
        PendingMessageEntity::class,
        TokenUsageEntity::class,
        TrustEventEntity::class,
        OperatorPortraitEntity::class,
    ],
    version = 17,
    exportSchema = false,
)
/**
 * One converter class serves every entity and DAO in this database, for field types SQLite cannot
 * store directly.
 */
@TypeConverters(Converters::class)
abstract class PerchDatabase : RoomDatabase() {
    abstract fun characterCardDao(): CharacterCardDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun loreEntryDao(): LoreEntryDao
    abstract fun operatorDao(): OperatorDao
    abstract fun operatorPortraitDao(): OperatorPortraitDao
    abstract fun importMetaDao(): ImportMetaDao
    abstract fun memoryDao(): MemoryDao
    abstract fun statusDao(): StatusDao
    abstract fun memoryConfigDao(): MemoryConfigDao
    abstract fun providerConfigDao(): ProviderConfigDao
    abstract fun pendingMessageDao(): PendingMessageDao
    abstract fun tokenUsageDao(): TokenUsageDao
    abstract fun trustEventDao(): TrustEventDao
    /**
     * StatsDao has no entity of its own in the list, so its queries can only read the tables
     * declared above.
     */
    abstract fun statsDao(): StatsDao

    companion object {
        /**
         * The file name is kept as a constant so every place that opens the database uses the same
         * file.
         */
        const val DATABASE_NAME = "perch.db"

        /**
         * Boolean-like columns such as enabled and preventRecursion are declared INTEGER because
         * SQLite has no boolean type. The Room entity must declare the same columns with the same
         * nullability.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `lore_entry` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `keywords` TEXT NOT NULL, `content` TEXT NOT NULL, `position` TEXT NOT NULL, `priority` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `preventRecursion` INTEGER NOT NULL, `isIpConstraint` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
            }
        }

        /**
         * Two tables and two conversation columns are added in one step, and each index name
         * follows Room's index_<table>_<columns> pattern so the schema check finds it.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `operator` (`entityId` TEXT NOT NULL, `nameCn` TEXT NOT NULL, `nameEn` TEXT NOT NULL, `race` TEXT NOT NULL, `operatorClass` TEXT NOT NULL, `branch` TEXT NOT NULL, `faction` TEXT NOT NULL, `avatarPath` TEXT, `imagePaths` TEXT NOT NULL, `packJson` TEXT NOT NULL, `userEdited` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`entityId`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_operator_nameCn` ON `operator` (`nameCn`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_operator_operatorClass` ON `operator` (`operatorClass`)")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `import_meta` (`id` TEXT NOT NULL, `version` TEXT NOT NULL, `importedAt` INTEGER NOT NULL, `operatorCount` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                // The column is nullable, so existing conversations simply get NULL, meaning no
                // linked operator.
                db.execSQL("ALTER TABLE `conversation` ADD COLUMN `operatorId` TEXT")
                // SQLite refuses to add a NOT NULL column without a default, so existing
                // conversations get an empty title.
                db.execSQL("ALTER TABLE `conversation` ADD COLUMN `title` TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_operatorId` ON `conversation` (`operatorId`)")
            }
        }

        /**
         * Every column added here is nullable, so old rows take NULL and no defaults are needed.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `packJsonBackup` TEXT")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `selectedSkin` TEXT")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `skinImages` TEXT")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `avatarPaths` TEXT")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `selectedAvatar` TEXT")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `timeMode` TEXT")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `customTime` TEXT")
                db.execSQL("ALTER TABLE `message` ADD COLUMN `tokenEstimate` INTEGER")
                db.execSQL("ALTER TABLE `import_meta` ADD COLUMN `imageCount` INTEGER")
            }
        }

        /**
         * Lore entries gain an optional operator link with its own index, and messages gain three
         * separate token counts, all nullable.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `lore_entry` ADD COLUMN `operatorId` TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_lore_entry_operatorId` ON `lore_entry` (`operatorId`)")
                db.execSQL("ALTER TABLE `message` ADD COLUMN `promptTokens` INTEGER")
                db.execSQL("ALTER TABLE `message` ADD COLUMN `completionTokens` INTEGER")
                db.execSQL("ALTER TABLE `message` ADD COLUMN `totalTokens` INTEGER")
            }
        }

        /**
         * The three tables here hold memories per character, one status row per character, and one
         * memory config row per character. The memory id uses AUTOINCREMENT, so SQLite never
         * reuses an id from a deleted row.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `memory` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `characterId` TEXT NOT NULL,
                        `memoryType` TEXT NOT NULL,
                        `content` TEXT NOT NULL,
                        `weight` INTEGER NOT NULL,
                        `timestamp` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // These two single-column indices stay after 14→15 adds the composite
                // (characterId, memoryType) index.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_characterId` ON `memory` (`characterId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_memoryType` ON `memory` (`memoryType`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `character_status` (
                        `characterId` TEXT NOT NULL,
                        `mood` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        PRIMARY KEY(`characterId`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `memory_config` (
                        `characterId` TEXT NOT NULL,
                        `shortTermTriggerRounds` INTEGER NOT NULL,
                        `shortTermMaxCount` INTEGER NOT NULL,
                        `midTermMaxCount` INTEGER NOT NULL,
                        `longTermMaxCount` INTEGER NOT NULL,
                        PRIMARY KEY(`characterId`)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * keyIv and keyCipher are nullable, so a provider row can exist with no stored key.
         * sortOrder is indexed so ordering providers does not need a full scan.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `provider_config` (
                        `id` TEXT NOT NULL,
                        `baseUrl` TEXT NOT NULL,
                        `model` TEXT NOT NULL,
                        `keyIv` TEXT,
                        `keyCipher` TEXT,
                        `sortOrder` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_provider_config_sortOrder` ON `provider_config` (`sortOrder`)")
            }
        }

        /**
         * Existing conversations start with zero unread messages.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `conversation` ADD COLUMN `unreadCount` INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The default of 0 fills historyCutoff for every existing memory config row.
                db.execSQL("ALTER TABLE `memory_config` ADD COLUMN `historyCutoff` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Existing operators get replyCount 3 and replyLengthLevel 3, with both weights at 0.0.
         * pinnedAt 0 and hidden 0 leave existing conversations unpinned and visible.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `replyCount` INTEGER NOT NULL DEFAULT 3")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `replyCountWeight` REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `replyLengthLevel` INTEGER NOT NULL DEFAULT 3")
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `replyLengthWeight` REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `conversation` ADD COLUMN `pinnedAt` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `conversation` ADD COLUMN `hidden` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Two things happen here: soft deletion (isDeleted defaults to 0, so nothing existing is
         * hidden) and two new tables. The token_usage table is created before the INSERT that
         * fills it, and that order matters.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `message` ADD COLUMN `sceneMode` TEXT")
                db.execSQL("ALTER TABLE `message` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `pending_message` (
                        `id` TEXT NOT NULL,
                        `conversationId` TEXT NOT NULL,
                        `content` TEXT NOT NULL,
                        `sceneMode` TEXT,
                        `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The conversationId index lets pending messages be looked up per conversation.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_message_conversationId` ON `pending_message` (`conversationId`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `token_usage` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `purpose` TEXT NOT NULL,
                        `conversationId` TEXT,
                        `promptTokens` INTEGER NOT NULL,
                        `completionTokens` INTEGER NOT NULL,
                        `totalTokens` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Copies each message's token counts into token_usage, tagged 'chat'. Only
                // messages with a totalTokens value are copied, and COALESCE turns a missing
                // prompt or completion count into 0. For example, a message with promptTokens
                // NULL, completionTokens 40 and totalTokens 120 becomes a row of 0, 40, 120 with
                // the message's createdAt. The message columns stay, so the same counts now sit in
                // both tables.
                db.execSQL(
                    """
                    INSERT INTO `token_usage` (`purpose`, `conversationId`, `promptTokens`, `completionTokens`, `totalTokens`, `createdAt`)
                    SELECT 'chat', `conversationId`, COALESCE(`promptTokens`, 0), COALESCE(`completionTokens`, 0), COALESCE(`totalTokens`, 0), `createdAt`
                    FROM `message` WHERE `totalTokens` IS NOT NULL
                    """.trimIndent()
                )
            }
        }

        /**
         * Every existing character status starts at trust 0.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `character_status` ADD COLUMN `trust` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Each trust_event row records one change (delta) with its reason text per character. The
         * characterId index serves per-character lookups.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `trust_event` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `characterId` TEXT NOT NULL,
                        `delta` INTEGER NOT NULL,
                        `fact` TEXT NOT NULL,
                        `createdAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_trust_event_characterId` ON `trust_event` (`characterId`)")
            }
        }

        /**
         * All seven new provider settings are nullable, so existing providers read as unset rather
         * than taking invented values.
         */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `provider_config` ADD COLUMN `displayName` TEXT")
                db.execSQL("ALTER TABLE `provider_config` ADD COLUMN `vendorId` TEXT")
                db.execSQL("ALTER TABLE `provider_config` ADD COLUMN `protocol` TEXT")
                db.execSQL("ALTER TABLE `provider_config` ADD COLUMN `thinkingEnabled` INTEGER")
                db.execSQL("ALTER TABLE `provider_config` ADD COLUMN `thinkingLevel` TEXT")
                db.execSQL("ALTER TABLE `provider_config` ADD COLUMN `thinkingBudget` INTEGER")
                db.execSQL("ALTER TABLE `provider_config` ADD COLUMN `maxOutputTokens` INTEGER")
            }
        }

        /**
         * Only indices are added, with no data change. The composite indices serve queries that
         * filter by the first column and filter or sort by the second.
         */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_conversationId_createdAt` ON `message` (`conversationId`, `createdAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_characterId_memoryType` ON `memory` (`characterId`, `memoryType`)")
            }
        }

        /**
         * Existing operators are marked as not custom (0).
         */
        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `isCustom` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * The nullable selectedPortrait leaves existing operators with no chosen portrait. The new
         * table's description column defaults to an empty string, which Room's schema check
         * compares against the entity definition.
         */
        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `operator` ADD COLUMN `selectedPortrait` TEXT")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `operator_portrait` (`id` TEXT NOT NULL, `characterId` TEXT NOT NULL, `label` TEXT NOT NULL, `path` TEXT NOT NULL, `description` TEXT NOT NULL DEFAULT '', `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_operator_portrait_characterId` ON `operator_portrait` (`characterId`)")
            }
        }

        /**
         * Room picks the steps by their start and end versions, not by their place in this array.
         * Leaving one out would leave its start version with no path to 17, so each new version
         * needs its object added here.
         */
        val MIGRATIONS = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
            MIGRATION_7_8,
            MIGRATION_8_9,
            MIGRATION_9_10,
            MIGRATION_10_11,
            MIGRATION_11_12,
            MIGRATION_12_13,
            MIGRATION_13_14,
            MIGRATION_14_15,
            MIGRATION_15_16,
            MIGRATION_16_17,
        )
    }
}
