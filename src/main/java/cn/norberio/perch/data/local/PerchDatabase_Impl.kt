/*
 * Implements the Room database behind the app's local data. It builds one object per DAO type,
 * lazily, and gives Room the hooks to create, drop, open and check fourteen tables. The same list
 * of tables also goes to the invalidation tracker and to clearAllTables. Room drives the delegate
 * from createOpenDelegate: createAllTables for a fresh file, the pre- and post-migrate hooks
 * around upgrades, onValidateSchema to compare the live tables with the shape built in code, and
 * onOpen when the database opens. Table names, columns, defaults and indices appear in several
 * places here and must stay in step, or validation fails.
 */
package cn.norberio.perch.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * These suppressions only silence unchecked-cast and deprecation warnings for the whole class and
 * change no behavior.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class PerchDatabase_Impl : PerchDatabase() {
  /**
   * Each DAO field is a Kotlin lazy, whose default mode is synchronized. The DAO object is
   * therefore built once, on the first call to its accessor further down, and that instance is
   * returned afterwards even if threads race. Passing this hands the DAO the database it runs its
   * queries through.
   */
  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  /**
   * No MessageDao_Impl exists until messageDao() is first called, so opening the database does not
   * pay for unused DAOs.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _characterCardDao: Lazy<CharacterCardDao> = lazy {
    CharacterCardDao_Impl(this)
  }

  private val _loreEntryDao: Lazy<LoreEntryDao> = lazy {
    LoreEntryDao_Impl(this)
  }

  private val _operatorDao: Lazy<OperatorDao> = lazy {
    OperatorDao_Impl(this)
  }

  private val _importMetaDao: Lazy<ImportMetaDao> = lazy {
    ImportMetaDao_Impl(this)
  }

  /**
   * StatsDao has no table of its own in this schema; its implementation is built the same way,
   * with this database.
   */
  private val _statsDao: Lazy<StatsDao> = lazy {
    StatsDao_Impl(this)
  }

  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  private val _statusDao: Lazy<StatusDao> = lazy {
    StatusDao_Impl(this)
  }

  private val _memoryConfigDao: Lazy<MemoryConfigDao> = lazy {
    MemoryConfigDao_Impl(this)
  }

  /**
   * This implementation class follows a different name pattern from the others,
   * ProviderConfigDao_PerchDatabase_Impl. getRequiredTypeConverterClasses asks the same class for
   * its converter list, so a rename must change both places.
   */
  private val _providerConfigDao: Lazy<ProviderConfigDao> = lazy {
    ProviderConfigDao_PerchDatabase_Impl(this)
  }

  private val _pendingMessageDao: Lazy<PendingMessageDao> = lazy {
    PendingMessageDao_Impl(this)
  }

  /**
   * Same pattern as the provider DAO: TokenUsageDao_PerchDatabase_Impl is named here and again in
   * getRequiredTypeConverterClasses.
   */
  private val _tokenUsageDao: Lazy<TokenUsageDao> = lazy {
    TokenUsageDao_PerchDatabase_Impl(this)
  }

  private val _trustEventDao: Lazy<TrustEventDao> = lazy {
    TrustEventDao_Impl(this)
  }

  private val _operatorPortraitDao: Lazy<OperatorPortraitDao> = lazy {
    OperatorPortraitDao_Impl(this)
  }

  /**
   * Builds the object Room uses to create, check and open the schema. Its hooks receive the raw
   * SQLiteConnection and run plain SQL, not DAO calls.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 17, is the schema version Room compares with the version stored in the
    // file to choose between creating, migrating or opening as is. The first hash must equal the
    // one createAllTables writes into room_master_table. The second string is the legacy identity
    // hash Room also accepts.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(17,
        "61d81c0382a6e71988ec201effc183e6", "7ce9dfd1d41a48eff85b6f4d2e471d11") {
      // Runs for a new database file. Every statement uses IF NOT EXISTS, so running it again
      // leaves existing tables and their rows untouched. The columns, types, NOT NULL flags,
      // defaults and indices of each table must match the TableInfo that onValidateSchema builds
      // for it, or the next open fails validation.
      public override fun createAllTables(connection: SQLiteConnection) {
        // id is a TEXT primary key, so callers supply keys; SQLite does not assign them. When an
        // insert leaves them out, title becomes an empty string and unreadCount, pinnedAt and
        // hidden become 0. onValidateSchema expects exactly the default texts "''" and "0".
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation` (`id` TEXT NOT NULL, `characterCardId` TEXT, `createdAt` INTEGER NOT NULL, `lastActiveAt` INTEGER NOT NULL, `operatorId` TEXT, `title` TEXT NOT NULL DEFAULT '', `unreadCount` INTEGER NOT NULL DEFAULT 0, `pinnedAt` INTEGER NOT NULL DEFAULT 0, `hidden` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Non-unique index on the nullable operatorId, so lookups of conversations by operator
        // avoid a full table scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_operatorId` ON `conversation` (`operatorId`)")
        // The foreign key ties conversationId to conversation.id with ON DELETE CASCADE. Once
        // onOpen turns foreign keys on, deleting a conversation deletes its messages, and
        // inserting a message whose conversationId matches no conversation fails. The four token
        // columns are nullable, so a message can be stored before any counts are known.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `tokenEstimate` INTEGER, `promptTokens` INTEGER, `completionTokens` INTEGER, `totalTokens` INTEGER, `sceneMode` TEXT, `isDeleted` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`conversationId`) REFERENCES `conversation`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Single-column index on conversationId. Besides plain lookups, it lets the cascade find a
        // conversation's messages without scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_conversationId` ON `message` (`conversationId`)")
        // Composite index on conversationId then createdAt, which serves reads of one
        // conversation's messages ordered by time.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_conversationId_createdAt` ON `message` (`conversationId`, `createdAt`)")
        // No indices or foreign keys; cards are reached by their TEXT id. ipTag is the only
        // nullable column, so every other field must be written on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `character_card` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `personality` TEXT NOT NULL, `scenario` TEXT NOT NULL, `firstMessage` TEXT NOT NULL, `exampleDialogue` TEXT NOT NULL, `ipTag` TEXT, `sourceFormat` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // enabled, preventRecursion and isIpConstraint are INTEGER NOT NULL with no default, so
        // every insert must supply them. operatorId is nullable and not declared as a foreign key,
        // so SQLite enforces no link from it to any other table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lore_entry` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `keywords` TEXT NOT NULL, `content` TEXT NOT NULL, `position` TEXT NOT NULL, `priority` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `preventRecursion` INTEGER NOT NULL, `isIpConstraint` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `operatorId` TEXT, PRIMARY KEY(`id`))")
        // Non-unique index on lore_entry.operatorId; rows with a null operatorId are indexed as
        // well.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_lore_entry_operatorId` ON `lore_entry` (`operatorId`)")
        // Keyed by entityId rather than id. Every column after updatedAt is either nullable or has
        // a default, so a row written without them still meets NOT NULL. For example, replyCount
        // and replyLengthLevel fall back to 3, and replyCountWeight, replyLengthWeight and
        // isCustom fall back to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operator` (`entityId` TEXT NOT NULL, `nameCn` TEXT NOT NULL, `nameEn` TEXT NOT NULL, `race` TEXT NOT NULL, `operatorClass` TEXT NOT NULL, `branch` TEXT NOT NULL, `faction` TEXT NOT NULL, `avatarPath` TEXT, `imagePaths` TEXT NOT NULL, `packJson` TEXT NOT NULL, `userEdited` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `packJsonBackup` TEXT, `selectedSkin` TEXT, `skinImages` TEXT, `avatarPaths` TEXT, `selectedAvatar` TEXT, `timeMode` TEXT, `customTime` TEXT, `replyCount` INTEGER NOT NULL DEFAULT 3, `replyCountWeight` REAL NOT NULL DEFAULT 0, `replyLengthLevel` INTEGER NOT NULL DEFAULT 3, `replyLengthWeight` REAL NOT NULL DEFAULT 0, `isCustom` INTEGER NOT NULL DEFAULT 0, `selectedPortrait` TEXT, PRIMARY KEY(`entityId`))")
        // Separate non-unique indices on nameCn and operatorClass speed filtering or ordering by
        // either column on its own.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_operator_nameCn` ON `operator` (`nameCn`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_operator_operatorClass` ON `operator` (`operatorClass`)")
        // imageCount is the only nullable column, so an import record can omit the image count,
        // while operatorCount must always be given.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `import_meta` (`id` TEXT NOT NULL, `version` TEXT NOT NULL, `importedAt` INTEGER NOT NULL, `operatorCount` INTEGER NOT NULL, `imageCount` INTEGER, PRIMARY KEY(`id`))")
        // INTEGER PRIMARY KEY AUTOINCREMENT makes SQLite assign ids that only grow and are not
        // reused, even after the highest row is deleted. Validation expects this id as INTEGER at
        // primary key position 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `characterId` TEXT NOT NULL, `memoryType` TEXT NOT NULL, `content` TEXT NOT NULL, `weight` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        // memory gets three non-unique indices: characterId alone, memoryType alone, and the pair.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_characterId` ON `memory` (`characterId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_memoryType` ON `memory` (`memoryType`)")
        // The pair index serves queries that filter on both characterId and memoryType; its column
        // order, characterId first, must match the expected Index in onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_characterId_memoryType` ON `memory` (`characterId`, `memoryType`)")
        // characterId is the primary key, so there is one row per character. A second plain insert
        // for the same character conflicts instead of adding a row. trust defaults to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `character_status` (`characterId` TEXT NOT NULL, `mood` TEXT NOT NULL, `status` TEXT NOT NULL, `trust` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`characterId`))")
        // Also one row per characterId. historyCutoff defaults to 0, but the four round and count
        // limits have no default and must be written explicitly.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_config` (`characterId` TEXT NOT NULL, `shortTermTriggerRounds` INTEGER NOT NULL, `shortTermMaxCount` INTEGER NOT NULL, `midTermMaxCount` INTEGER NOT NULL, `longTermMaxCount` INTEGER NOT NULL, `historyCutoff` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`characterId`))")
        // keyIv and keyCipher are nullable TEXT, so a row can exist without either one.
        // displayName, vendorId, protocol and the thinking and maxOutputTokens columns are
        // nullable too, which keeps a missing value apart from any stored one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `provider_config` (`id` TEXT NOT NULL, `baseUrl` TEXT NOT NULL, `model` TEXT NOT NULL, `keyIv` TEXT, `keyCipher` TEXT, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `displayName` TEXT, `vendorId` TEXT, `protocol` TEXT, `thinkingEnabled` INTEGER, `thinkingLevel` TEXT, `thinkingBudget` INTEGER, `maxOutputTokens` INTEGER, PRIMARY KEY(`id`))")
        // Non-unique index on sortOrder, so two provider rows may share the same sortOrder.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_provider_config_sortOrder` ON `provider_config` (`sortOrder`)")
        // conversationId is required but, unlike in message, has no REFERENCES clause. SQLite
        // neither checks it against conversation nor deletes these rows when a conversation is
        // deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_message` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `content` TEXT NOT NULL, `sceneMode` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Index on pending_message.conversationId, so finding one conversation's pending rows
        // avoids a scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_message_conversationId` ON `pending_message` (`conversationId`)")
        // conversationId here is nullable and has neither a foreign key nor an index. The three
        // token counts are NOT NULL with no default, so every usage row must carry all of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `token_usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `purpose` TEXT NOT NULL, `conversationId` TEXT, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `totalTokens` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Rows get auto-assigned ids that are not reused. delta is a plain INTEGER with no CHECK,
        // so SQLite accepts any sign.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trust_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `characterId` TEXT NOT NULL, `delta` INTEGER NOT NULL, `fact` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trust_event_characterId` ON `trust_event` (`characterId`)")
        // description defaults to an empty string, matching the "''" expected in onValidateSchema.
        // characterId is indexed below but has no foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operator_portrait` (`id` TEXT NOT NULL, `characterId` TEXT NOT NULL, `label` TEXT NOT NULL, `path` TEXT NOT NULL, `description` TEXT NOT NULL DEFAULT '', `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_operator_portrait_characterId` ON `operator_portrait` (`characterId`)")
        // room_master_table is Room's own bookkeeping table, not an entity table, which is why
        // dropAllTables, clearAllTables and the invalidation tracker leave it out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id keeps a single row that each run overwrites. The hash
        // written must equal the first hash passed to the delegate, because Room compares the
        // stored value with it on open.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '61d81c0382a6e71988ec201effc183e6')")
      }

      // Drops the fourteen entity tables by name and keeps room_master_table. Room calls this when
      // the schema is rebuilt instead of migrated. A table added to createAllTables needs a line
      // here too; otherwise it survives the rebuild, and the IF NOT EXISTS in createAllTables
      // keeps its old shape.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // conversation is dropped before message. If foreign keys are enforced at that moment, the
        // implicit delete that SQLite performs on DROP TABLE cascades into message rows first;
        // message is dropped right after either way.
        connection.execSQL("DROP TABLE IF EXISTS `conversation`")
        connection.execSQL("DROP TABLE IF EXISTS `message`")
        connection.execSQL("DROP TABLE IF EXISTS `character_card`")
        connection.execSQL("DROP TABLE IF EXISTS `lore_entry`")
        connection.execSQL("DROP TABLE IF EXISTS `operator`")
        connection.execSQL("DROP TABLE IF EXISTS `import_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `memory`")
        connection.execSQL("DROP TABLE IF EXISTS `character_status`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_config`")
        connection.execSQL("DROP TABLE IF EXISTS `provider_config`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_message`")
        connection.execSQL("DROP TABLE IF EXISTS `token_usage`")
        connection.execSQL("DROP TABLE IF EXISTS `trust_event`")
        // The last drop. Any new table belongs in this list and in the lists in
        // createInvalidationTracker and clearAllTables.
        connection.execSQL("DROP TABLE IF EXISTS `operator_portrait`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts the invalidation tracker on this connection, so queries observing the tables
        // listed in createInvalidationTracker learn of writes.
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations and removes the triggers Room keeps for FTS tables. None of the
      // tables declared here is an FTS table, which is also why the shadow table map in
      // createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after first creation, so a new database starts with every entity table empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Nothing runs after a migration, so no data is adjusted at this stage.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares each table's live shape with the shape built here, one table at a time in the
      // same order as createAllTables. It returns at the first mismatch, with a message naming the
      // table and entity class and printing the expected and found values. Only when all fourteen
      // tables match does it return success; Room treats a false result as an error and does not
      // use the database.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Keys are column names. Map equality ignores insertion order, so the order of the put
        // calls does not affect the comparison.
        val _columnsConversation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // TableInfo.Column takes the name, the declared type, whether the column is NOT NULL, its
        // position in the primary key, and its default as SQL text. For example, id gives ("TEXT",
        // true, 1, null): required, first and only key column, no default. Columns outside the key
        // use position 0.
        _columnsConversation.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("characterCardId", TableInfo.Column("characterCardId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("lastActiveAt", TableInfo.Column("lastActiveAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("operatorId", TableInfo.Column("operatorId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is the SQL literal '' including its quotes, the same text as in the CREATE
        // statement.
        _columnsConversation.put("title", TableInfo.Column("title", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("pinnedAt", TableInfo.Column("pinnedAt", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        // conversation declares no foreign keys, so the expected set is empty; a foreign key on
        // the live table would fail the comparison.
        val _foreignKeysConversation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversation: MutableSet<TableInfo.Index> = mutableSetOf()
        // TableInfo.Index takes the name, whether it is unique, the columns and one sort order per
        // column. false with "ASC" matches the plain CREATE INDEX in createAllTables.
        _indicesConversation.add(TableInfo.Index("index_conversation_operatorId", false,
            listOf("operatorId"), listOf("ASC")))
        val _infoConversation: TableInfo = TableInfo("conversation", _columnsConversation,
            _foreignKeysConversation, _indicesConversation)
        // read queries SQLite on this connection for the live table's columns, foreign keys and
        // indices, then the two TableInfo values are compared.
        val _existingConversation: TableInfo = read(connection, "conversation")
        if (!_infoConversation.equals(_existingConversation)) {
          // trimMargin removes everything up to and including each leading |. The message then
          // reads as table and entity class, then Expected and Found on their own lines, each
          // followed by the printed TableInfo.
          return RoomOpenDelegate.ValidationResult(false, """
              |conversation(cn.norberio.perch.data.local.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversation + """
              |
              | Found:
              |""".trimMargin() + _existingConversation)
        }
        // The message table is the only one with a foreign key, so its expected info is the only
        // one with a non-empty foreign key set.
        val _columnsMessage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessage.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("tokenEstimate", TableInfo.Column("tokenEstimate", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("promptTokens", TableInfo.Column("promptTokens", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("completionTokens", TableInfo.Column("completionTokens", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("totalTokens", TableInfo.Column("totalTokens", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("sceneMode", TableInfo.Column("sceneMode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // isDeleted expects default "0" because the CREATE statement declares DEFAULT 0.
        _columnsMessage.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey takes the referenced table, the ON DELETE action, the ON UPDATE action, then
        // the child and parent columns. "CASCADE" and "NO ACTION" mirror ON DELETE CASCADE and ON
        // UPDATE NO ACTION in createAllTables, so swapping these two arguments would fail
        // validation.
        _foreignKeysMessage.add(TableInfo.ForeignKey("conversation", "CASCADE", "NO ACTION",
            listOf("conversationId"), listOf("id")))
        val _indicesMessage: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessage.add(TableInfo.Index("index_message_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        // Column order in the list matters: an index on createdAt then conversationId would not
        // equal this one.
        _indicesMessage.add(TableInfo.Index("index_message_conversationId_createdAt", false,
            listOf("conversationId", "createdAt"), listOf("ASC", "ASC")))
        val _infoMessage: TableInfo = TableInfo("message", _columnsMessage, _foreignKeysMessage,
            _indicesMessage)
        val _existingMessage: TableInfo = read(connection, "message")
        if (!_infoMessage.equals(_existingMessage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message(cn.norberio.perch.data.local.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessage + """
              |
              | Found:
              |""".trimMargin() + _existingMessage)
        }
        val _columnsCharacterCard: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCharacterCard.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("personality", TableInfo.Column("personality", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("scenario", TableInfo.Column("scenario", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("firstMessage", TableInfo.Column("firstMessage", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("exampleDialogue", TableInfo.Column("exampleDialogue", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("ipTag", TableInfo.Column("ipTag", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("sourceFormat", TableInfo.Column("sourceFormat", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterCard.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // character_card has no foreign keys or indices, so both expected sets stay empty, as in
        // the CREATE statement.
        val _foreignKeysCharacterCard: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCharacterCard: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCharacterCard: TableInfo = TableInfo("character_card", _columnsCharacterCard,
            _foreignKeysCharacterCard, _indicesCharacterCard)
        val _existingCharacterCard: TableInfo = read(connection, "character_card")
        if (!_infoCharacterCard.equals(_existingCharacterCard)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |character_card(cn.norberio.perch.data.local.CharacterCardEntity).
              | Expected:
              |""".trimMargin() + _infoCharacterCard + """
              |
              | Found:
              |""".trimMargin() + _existingCharacterCard)
        }
        val _columnsLoreEntry: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLoreEntry.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("keywords", TableInfo.Column("keywords", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("position", TableInfo.Column("position", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("preventRecursion", TableInfo.Column("preventRecursion", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("isIpConstraint", TableInfo.Column("isIpConstraint", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoreEntry.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // operatorId is the only nullable lore_entry column, so it alone has notNull false.
        _columnsLoreEntry.put("operatorId", TableInfo.Column("operatorId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLoreEntry: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLoreEntry: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLoreEntry.add(TableInfo.Index("index_lore_entry_operatorId", false,
            listOf("operatorId"), listOf("ASC")))
        val _infoLoreEntry: TableInfo = TableInfo("lore_entry", _columnsLoreEntry,
            _foreignKeysLoreEntry, _indicesLoreEntry)
        val _existingLoreEntry: TableInfo = read(connection, "lore_entry")
        if (!_infoLoreEntry.equals(_existingLoreEntry)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |lore_entry(cn.norberio.perch.data.local.LoreEntryEntity).
              | Expected:
              |""".trimMargin() + _infoLoreEntry + """
              |
              | Found:
              |""".trimMargin() + _existingLoreEntry)
        }
        val _columnsOperator: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The operator key column is entityId, not id, and it alone has primary key position 1.
        _columnsOperator.put("entityId", TableInfo.Column("entityId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("nameCn", TableInfo.Column("nameCn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("nameEn", TableInfo.Column("nameEn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("race", TableInfo.Column("race", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("operatorClass", TableInfo.Column("operatorClass", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("branch", TableInfo.Column("branch", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("faction", TableInfo.Column("faction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("avatarPath", TableInfo.Column("avatarPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("imagePaths", TableInfo.Column("imagePaths", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("packJson", TableInfo.Column("packJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("userEdited", TableInfo.Column("userEdited", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("packJsonBackup", TableInfo.Column("packJsonBackup", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("selectedSkin", TableInfo.Column("selectedSkin", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("skinImages", TableInfo.Column("skinImages", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("avatarPaths", TableInfo.Column("avatarPaths", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("selectedAvatar", TableInfo.Column("selectedAvatar", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("timeMode", TableInfo.Column("timeMode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("customTime", TableInfo.Column("customTime", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Default "3" is compared as text with DEFAULT 3 in the CREATE statement, so changing one
        // without the other makes validation fail.
        _columnsOperator.put("replyCount", TableInfo.Column("replyCount", "INTEGER", true, 0, "3",
            TableInfo.CREATED_FROM_ENTITY))
        // The REAL weights expect "0", not "0.0", because the CREATE statement says DEFAULT 0.
        _columnsOperator.put("replyCountWeight", TableInfo.Column("replyCountWeight", "REAL", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("replyLengthLevel", TableInfo.Column("replyLengthLevel", "INTEGER", true,
            0, "3", TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("replyLengthWeight", TableInfo.Column("replyLengthWeight", "REAL", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("isCustom", TableInfo.Column("isCustom", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperator.put("selectedPortrait", TableInfo.Column("selectedPortrait", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOperator: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOperator: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOperator.add(TableInfo.Index("index_operator_nameCn", false, listOf("nameCn"),
            listOf("ASC")))
        _indicesOperator.add(TableInfo.Index("index_operator_operatorClass", false,
            listOf("operatorClass"), listOf("ASC")))
        val _infoOperator: TableInfo = TableInfo("operator", _columnsOperator, _foreignKeysOperator,
            _indicesOperator)
        val _existingOperator: TableInfo = read(connection, "operator")
        if (!_infoOperator.equals(_existingOperator)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |operator(cn.norberio.perch.data.local.OperatorEntity).
              | Expected:
              |""".trimMargin() + _infoOperator + """
              |
              | Found:
              |""".trimMargin() + _existingOperator)
        }
        val _columnsImportMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImportMeta.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportMeta.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportMeta.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImportMeta.put("operatorCount", TableInfo.Column("operatorCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportMeta.put("imageCount", TableInfo.Column("imageCount", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImportMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImportMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImportMeta: TableInfo = TableInfo("import_meta", _columnsImportMeta,
            _foreignKeysImportMeta, _indicesImportMeta)
        val _existingImportMeta: TableInfo = read(connection, "import_meta")
        if (!_infoImportMeta.equals(_existingImportMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |import_meta(cn.norberio.perch.data.local.ImportMetaEntity).
              | Expected:
              |""".trimMargin() + _infoImportMeta + """
              |
              | Found:
              |""".trimMargin() + _existingImportMeta)
        }
        val _columnsMemory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // memory.id is INTEGER rather than TEXT because SQLite assigns it; AUTOINCREMENT itself
        // does not show up in the column info.
        _columnsMemory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemory.put("characterId", TableInfo.Column("characterId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemory.put("memoryType", TableInfo.Column("memoryType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemory.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemory.put("weight", TableInfo.Column("weight", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMemory.add(TableInfo.Index("index_memory_characterId", false, listOf("characterId"),
            listOf("ASC")))
        _indicesMemory.add(TableInfo.Index("index_memory_memoryType", false, listOf("memoryType"),
            listOf("ASC")))
        _indicesMemory.add(TableInfo.Index("index_memory_characterId_memoryType", false,
            listOf("characterId", "memoryType"), listOf("ASC", "ASC")))
        val _infoMemory: TableInfo = TableInfo("memory", _columnsMemory, _foreignKeysMemory,
            _indicesMemory)
        val _existingMemory: TableInfo = read(connection, "memory")
        if (!_infoMemory.equals(_existingMemory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memory(cn.norberio.perch.data.local.MemoryEntity).
              | Expected:
              |""".trimMargin() + _infoMemory + """
              |
              | Found:
              |""".trimMargin() + _existingMemory)
        }
        val _columnsCharacterStatus: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // characterId is both the key and the only identifying column, so character_status holds
        // at most one row per character.
        _columnsCharacterStatus.put("characterId", TableInfo.Column("characterId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterStatus.put("mood", TableInfo.Column("mood", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterStatus.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCharacterStatus.put("trust", TableInfo.Column("trust", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCharacterStatus: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCharacterStatus: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCharacterStatus: TableInfo = TableInfo("character_status", _columnsCharacterStatus,
            _foreignKeysCharacterStatus, _indicesCharacterStatus)
        val _existingCharacterStatus: TableInfo = read(connection, "character_status")
        if (!_infoCharacterStatus.equals(_existingCharacterStatus)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |character_status(cn.norberio.perch.data.local.StatusEntity).
              | Expected:
              |""".trimMargin() + _infoCharacterStatus + """
              |
              | Found:
              |""".trimMargin() + _existingCharacterStatus)
        }
        val _columnsMemoryConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryConfig.put("characterId", TableInfo.Column("characterId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryConfig.put("shortTermTriggerRounds", TableInfo.Column("shortTermTriggerRounds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryConfig.put("shortTermMaxCount", TableInfo.Column("shortTermMaxCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryConfig.put("midTermMaxCount", TableInfo.Column("midTermMaxCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryConfig.put("longTermMaxCount", TableInfo.Column("longTermMaxCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // historyCutoff is the only memory_config column with a default; the four limits are
        // required and have none.
        _columnsMemoryConfig.put("historyCutoff", TableInfo.Column("historyCutoff", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryConfig: TableInfo = TableInfo("memory_config", _columnsMemoryConfig,
            _foreignKeysMemoryConfig, _indicesMemoryConfig)
        val _existingMemoryConfig: TableInfo = read(connection, "memory_config")
        if (!_infoMemoryConfig.equals(_existingMemoryConfig)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memory_config(cn.norberio.perch.data.local.MemoryConfigEntity).
              | Expected:
              |""".trimMargin() + _infoMemoryConfig + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryConfig)
        }
        val _columnsProviderConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProviderConfig.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("baseUrl", TableInfo.Column("baseUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("model", TableInfo.Column("model", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // keyIv and keyCipher must stay nullable in both places, or rows without a stored key
        // would fail NOT NULL after a change.
        _columnsProviderConfig.put("keyIv", TableInfo.Column("keyIv", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("keyCipher", TableInfo.Column("keyCipher", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("vendorId", TableInfo.Column("vendorId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("protocol", TableInfo.Column("protocol", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("thinkingEnabled", TableInfo.Column("thinkingEnabled", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("thinkingLevel", TableInfo.Column("thinkingLevel", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("thinkingBudget", TableInfo.Column("thinkingBudget", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfig.put("maxOutputTokens", TableInfo.Column("maxOutputTokens", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProviderConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProviderConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index on sortOrder, not unique, matching index_provider_config_sortOrder in
        // createAllTables.
        _indicesProviderConfig.add(TableInfo.Index("index_provider_config_sortOrder", false,
            listOf("sortOrder"), listOf("ASC")))
        val _infoProviderConfig: TableInfo = TableInfo("provider_config", _columnsProviderConfig,
            _foreignKeysProviderConfig, _indicesProviderConfig)
        val _existingProviderConfig: TableInfo = read(connection, "provider_config")
        if (!_infoProviderConfig.equals(_existingProviderConfig)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |provider_config(cn.norberio.perch.data.local.ProviderConfigEntity).
              | Expected:
              |""".trimMargin() + _infoProviderConfig + """
              |
              | Found:
              |""".trimMargin() + _existingProviderConfig)
        }
        val _columnsPendingMessage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingMessage.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessage.put("conversationId", TableInfo.Column("conversationId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessage.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessage.put("sceneMode", TableInfo.Column("sceneMode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessage.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign key set, matching the CREATE statement that gives
        // pending_message.conversationId no REFERENCES clause.
        val _foreignKeysPendingMessage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingMessage: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPendingMessage.add(TableInfo.Index("index_pending_message_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        val _infoPendingMessage: TableInfo = TableInfo("pending_message", _columnsPendingMessage,
            _foreignKeysPendingMessage, _indicesPendingMessage)
        val _existingPendingMessage: TableInfo = read(connection, "pending_message")
        if (!_infoPendingMessage.equals(_existingPendingMessage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_message(cn.norberio.perch.data.local.PendingMessageEntity).
              | Expected:
              |""".trimMargin() + _infoPendingMessage + """
              |
              | Found:
              |""".trimMargin() + _existingPendingMessage)
        }
        val _columnsTokenUsage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTokenUsage.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("purpose", TableInfo.Column("purpose", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // token_usage.conversationId is nullable here as in the CREATE statement, so usage rows
        // need not belong to a conversation.
        _columnsTokenUsage.put("conversationId", TableInfo.Column("conversationId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("promptTokens", TableInfo.Column("promptTokens", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("completionTokens", TableInfo.Column("completionTokens", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("totalTokens", TableInfo.Column("totalTokens", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys and no indices on token_usage, so both expected sets are empty.
        val _foreignKeysTokenUsage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTokenUsage: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTokenUsage: TableInfo = TableInfo("token_usage", _columnsTokenUsage,
            _foreignKeysTokenUsage, _indicesTokenUsage)
        val _existingTokenUsage: TableInfo = read(connection, "token_usage")
        if (!_infoTokenUsage.equals(_existingTokenUsage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |token_usage(cn.norberio.perch.data.local.TokenUsageEntity).
              | Expected:
              |""".trimMargin() + _infoTokenUsage + """
              |
              | Found:
              |""".trimMargin() + _existingTokenUsage)
        }
        val _columnsTrustEvent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrustEvent.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustEvent.put("characterId", TableInfo.Column("characterId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // delta is required and has no default, so every trust_event row must state it.
        _columnsTrustEvent.put("delta", TableInfo.Column("delta", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustEvent.put("fact", TableInfo.Column("fact", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustEvent.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrustEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrustEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTrustEvent.add(TableInfo.Index("index_trust_event_characterId", false,
            listOf("characterId"), listOf("ASC")))
        val _infoTrustEvent: TableInfo = TableInfo("trust_event", _columnsTrustEvent,
            _foreignKeysTrustEvent, _indicesTrustEvent)
        val _existingTrustEvent: TableInfo = read(connection, "trust_event")
        if (!_infoTrustEvent.equals(_existingTrustEvent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trust_event(cn.norberio.perch.data.local.TrustEventEntity).
              | Expected:
              |""".trimMargin() + _infoTrustEvent + """
              |
              | Found:
              |""".trimMargin() + _existingTrustEvent)
        }
        val _columnsOperatorPortrait: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperatorPortrait.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperatorPortrait.put("characterId", TableInfo.Column("characterId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperatorPortrait.put("label", TableInfo.Column("label", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperatorPortrait.put("path", TableInfo.Column("path", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Default "''" matches DEFAULT '' for operator_portrait.description.
        _columnsOperatorPortrait.put("description", TableInfo.Column("description", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsOperatorPortrait.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperatorPortrait.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperatorPortrait.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOperatorPortrait: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOperatorPortrait: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOperatorPortrait.add(TableInfo.Index("index_operator_portrait_characterId", false,
            listOf("characterId"), listOf("ASC")))
        val _infoOperatorPortrait: TableInfo = TableInfo("operator_portrait", _columnsOperatorPortrait,
            _foreignKeysOperatorPortrait, _indicesOperatorPortrait)
        val _existingOperatorPortrait: TableInfo = read(connection, "operator_portrait")
        if (!_infoOperatorPortrait.equals(_existingOperatorPortrait)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |operator_portrait(cn.norberio.perch.data.local.OperatorPortraitEntity).
              | Expected:
              |""".trimMargin() + _infoOperatorPortrait + """
              |
              | Found:
              |""".trimMargin() + _existingOperatorPortrait)
        }
        // Reached only when all fourteen tables matched; null because there is no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes the tracker watches, so observing queries re-run when one of
   * them changes. A table missing from this list cannot be observed, so the list must match
   * createAllTables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because the schema has no FTS tables, so no table maps to a shadow table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema declares no views, so no view expands to its base tables.
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "conversation", "message",
        "character_card", "lore_entry", "operator", "import_meta", "memory", "character_status",
        "memory_config", "provider_config", "pending_message", "token_usage", "trust_event",
        "operator_portrait")
  }

  /**
   * Deletes every row from the fourteen tables but keeps the tables themselves and
   * room_master_table. The true argument tells Room the schema has foreign keys, here from message
   * to conversation, so it can deal with the constraint while clearing.
   */
  public override fun clearAllTables() {
    super.performClear(true, "conversation", "message", "character_card", "lore_entry", "operator",
        "import_meta", "memory", "character_status", "memory_config", "provider_config",
        "pending_message", "token_usage", "trust_event", "operator_portrait")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation asks for; Room uses the
   * map to check that each needed converter was supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CharacterCardDao::class, CharacterCardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LoreEntryDao::class, LoreEntryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OperatorDao::class, OperatorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImportMetaDao::class, ImportMetaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StatsDao::class, StatsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StatusDao::class, StatusDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryConfigDao::class, MemoryConfigDao_Impl.getRequiredConverters())
    // ProviderConfigDao's list comes from ProviderConfigDao_PerchDatabase_Impl, the same class its
    // lazy field builds; the two names must stay the same.
    _typeConvertersMap.put(ProviderConfigDao::class,
        ProviderConfigDao_PerchDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingMessageDao::class, PendingMessageDao_Impl.getRequiredConverters())
    // The same pairing holds for TokenUsageDao and TokenUsageDao_PerchDatabase_Impl.
    _typeConvertersMap.put(TokenUsageDao::class,
        TokenUsageDao_PerchDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(TrustEventDao::class, TrustEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OperatorPortraitDao::class,
        OperatorPortraitDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration needs a spec class, so Room gets none to
   * instantiate.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations, so upgrading from an older version relies only on migrations given to
   * the database builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its lazy's value: the first call builds the DAO, and every later call on
   * this database returns that same object.
   */
  public override fun conversationDao(): ConversationDao = _conversationDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun characterCardDao(): CharacterCardDao = _characterCardDao.value

  public override fun loreEntryDao(): LoreEntryDao = _loreEntryDao.value

  public override fun operatorDao(): OperatorDao = _operatorDao.value

  public override fun importMetaDao(): ImportMetaDao = _importMetaDao.value

  public override fun statsDao(): StatsDao = _statsDao.value

  public override fun memoryDao(): MemoryDao = _memoryDao.value

  public override fun statusDao(): StatusDao = _statusDao.value

  public override fun memoryConfigDao(): MemoryConfigDao = _memoryConfigDao.value

  public override fun providerConfigDao(): ProviderConfigDao = _providerConfigDao.value

  public override fun pendingMessageDao(): PendingMessageDao = _pendingMessageDao.value

  public override fun tokenUsageDao(): TokenUsageDao = _tokenUsageDao.value

  public override fun trustEventDao(): TrustEventDao = _trustEventDao.value

  /**
   * The last accessor. A new DAO needs a lazy field, an accessor like these and an entry in
   * getRequiredTypeConverterClasses.
   */
  public override fun operatorPortraitDao(): OperatorPortraitDao = _operatorPortraitDao.value
}
