/*
 * Implements the shared Room database, which holds five tables: provider_config, token_usage,
 * custom_operator, custom_operator_portrait and migration_meta. When Room opens the file it asks
 * createOpenDelegate for a delegate. On a fresh file, createAllTables builds the schema. On later
 * opens, onValidateSchema compares the live schema against the expected shape, table by table, and
 * onOpen starts the invalidation tracker built by createInvalidationTracker. The same five table
 * names are listed in dropAllTables, createInvalidationTracker and clearAllTables, so adding or
 * renaming a table means editing every one of those lists as well as the DDL and the validator.
 */
package cn.norberio.perch.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:filename", "ktlint:standard:no-consecutive-comments")
public class SharedDatabase_Impl : SharedDatabase() {
    /**
     * Each DAO field is a Lazy, so its DAO is built on the first call to its accessor and reused
     * afterwards. Kotlin's lazy is synchronized by default, so two threads calling an accessor for
     * the first time still get one shared instance. Passing this makes the DAO run its queries
     * against this database.
     */
    private val _providerConfigDao: Lazy<ProviderConfigDao> = lazy {
        ProviderConfigDao_SharedDatabase_Impl(this)
    }

    private val _tokenUsageDao: Lazy<TokenUsageDao> = lazy {
        TokenUsageDao_SharedDatabase_Impl(this)
    }

    /**
     * The two operator DAOs use implementation classes without the database-name suffix that the
     * two DAOs above carry. Callers only ever see the interface type through the accessors at the
     * end of the class.
     */
    private val _customOperatorDao: Lazy<CustomOperatorDao> = lazy {
        CustomOperatorDao_Impl(this)
    }

    private val _customOperatorPortraitDao: Lazy<CustomOperatorPortraitDao> = lazy {
        CustomOperatorPortraitDao_Impl(this)
    }

    private val _migrationMetaDao: Lazy<MigrationMetaDao> = lazy {
        MigrationMetaDao_Impl(this)
    }

    /**
     * Builds the delegate Room consults when opening the file. The first argument, 2, is the
     * schema version Room compares with the file's stored version to decide whether migrations
     * run. The first string is the same one that createAllTables writes into room_master_table.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        val delegate = object : RoomOpenDelegate(2, "2108ee15bbff49ad889a4cf1d1b2d933", "d3e9e9b41ce04385aeba3b45284fc71c") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // Columns declared without NOT NULL are nullable: keyIv, keyCipher, and
                // displayName through maxOutputTokens. onValidateSchema must list each of these
                // with notNull false; otherwise validation fails on every open.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `provider_config` (`id` TEXT NOT NULL, `baseUrl` TEXT NOT NULL, `model` TEXT NOT NULL, `keyIv` TEXT, `keyCipher` TEXT, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `displayName` TEXT, `vendorId` TEXT, `protocol` TEXT, `thinkingEnabled` INTEGER, `thinkingLevel` TEXT, `thinkingBudget` INTEGER, `maxOutputTokens` INTEGER, PRIMARY KEY(`id`))")
                // This is a non-unique index on sortOrder. onValidateSchema expects exactly this
                // name, this column and ASC order, so changing the index here alone makes
                // validation fail.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_provider_config_sortOrder` ON `provider_config` (`sortOrder`)")
                // With AUTOINCREMENT, SQLite does not reuse the ids of deleted token_usage rows.
                // Each new row gets a larger id than any id used before.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `token_usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `purpose` TEXT NOT NULL, `conversationId` TEXT, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `totalTokens` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_operator` (`entityId` TEXT NOT NULL, `nameCn` TEXT NOT NULL, `packJson` TEXT NOT NULL, `avatarPath` TEXT NOT NULL, `replyCount` INTEGER NOT NULL, `replyCountWeight` REAL NOT NULL, `replyLengthLevel` INTEGER NOT NULL, `replyLengthWeight` REAL NOT NULL, `initialMood` TEXT NOT NULL, `initialStatus` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`entityId`))")
                // description has DEFAULT '', so an insert that omits it stores an empty string
                // instead of failing the NOT NULL check.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_operator_portrait` (`id` TEXT NOT NULL, `characterId` TEXT NOT NULL, `label` TEXT NOT NULL, `path` TEXT NOT NULL, `description` TEXT NOT NULL DEFAULT '', `createdAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_operator_portrait_characterId` ON `custom_operator_portrait` (`characterId`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `migration_meta` (`key` TEXT NOT NULL, `doneAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
                // room_master_table keeps the identity string in a single row under a fixed id.
                // INSERT OR REPLACE overwrites that row when tables are recreated rather than
                // adding a second one.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2108ee15bbff49ad889a4cf1d1b2d933')")
            }

            // Drops the five entity tables; their indices go with them in SQLite. IF EXISTS lets
            // this run on a file where some of the tables were never created. room_master_table is
            // not dropped here.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `provider_config`")
                connection.execSQL("DROP TABLE IF EXISTS `token_usage`")
                connection.execSQL("DROP TABLE IF EXISTS `custom_operator`")
                connection.execSQL("DROP TABLE IF EXISTS `custom_operator_portrait`")
                connection.execSQL("DROP TABLE IF EXISTS `migration_meta`")
            }

            // Runs after each successful open. It attaches the invalidation tracker to the
            // connection so that Flow queries built with createFlow are re-run after writes to the
            // tables they watch.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            // Before any migration runs, removes Room's FTS sync triggers from the file so that
            // migration steps can alter tables.
            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Checks the tables in a fixed order. For each one, it builds the expected TableInfo,
            // reads the live one with TableInfo.read, and compares the two. It returns at the
            // first mismatch with an expected-versus-found message, so later tables are not
            // checked. It reports success only when all five match.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsProviderConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // Column arguments are: name, SQL type, notNull, position in the primary key (1
                // for the single key column, 0 otherwise), default value as written in the DDL,
                // and origin. For example, id is TEXT with notNull true and pk position 1 because
                // it is the PRIMARY KEY.
                _columnsProviderConfig.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("baseUrl", TableInfo.Column("baseUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("model", TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("keyIv", TableInfo.Column("keyIv", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("keyCipher", TableInfo.Column("keyCipher", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("vendorId", TableInfo.Column("vendorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("protocol", TableInfo.Column("protocol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("thinkingEnabled", TableInfo.Column("thinkingEnabled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("thinkingLevel", TableInfo.Column("thinkingLevel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("thinkingBudget", TableInfo.Column("thinkingBudget", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderConfig.put("maxOutputTokens", TableInfo.Column("maxOutputTokens", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The empty foreign key set still takes part in the comparison. A live table that
                // had gained a foreign key would no longer equal this description.
                val _foreignKeysProviderConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesProviderConfig: MutableSet<TableInfo.Index> = mutableSetOf()
                // The arguments are: index name, unique flag false, indexed columns, and their
                // sort orders. They must match the CREATE INDEX statement in createAllTables.
                _indicesProviderConfig.add(TableInfo.Index("index_provider_config_sortOrder", false, listOf("sortOrder"), listOf("ASC")))
                val _infoProviderConfig: TableInfo = TableInfo("provider_config", _columnsProviderConfig, _foreignKeysProviderConfig, _indicesProviderConfig)
                val _existingProviderConfig: TableInfo = TableInfo.read(connection, "provider_config")
                // equals compares table name, columns, foreign keys and indices together. Room
                // treats a false result as an error and refuses to use the database, reporting the
                // message built below.
                if (!_infoProviderConfig.equals(_existingProviderConfig)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |provider_config(cn.norberio.perch.data.local.ProviderConfigEntity).
                            | Expected:
                            |""".trimMargin() + _infoProviderConfig + """
                            | Found:
                            |""".trimMargin() + _existingProviderConfig)
                }
                val _columnsTokenUsage: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // TableInfo.Column has no autoincrement flag. The AUTOINCREMENT keyword in the DDL
                // is therefore not compared; only the type INTEGER, notNull and key position 1
                // are.
                _columnsTokenUsage.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTokenUsage.put("purpose", TableInfo.Column("purpose", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTokenUsage.put("conversationId", TableInfo.Column("conversationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTokenUsage.put("promptTokens", TableInfo.Column("promptTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTokenUsage.put("completionTokens", TableInfo.Column("completionTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTokenUsage.put("totalTokens", TableInfo.Column("totalTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTokenUsage.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTokenUsage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesTokenUsage: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoTokenUsage: TableInfo = TableInfo("token_usage", _columnsTokenUsage, _foreignKeysTokenUsage, _indicesTokenUsage)
                val _existingTokenUsage: TableInfo = TableInfo.read(connection, "token_usage")
                if (!_infoTokenUsage.equals(_existingTokenUsage)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |token_usage(cn.norberio.perch.data.local.TokenUsageEntity).
                            | Expected:
                            |""".trimMargin() + _infoTokenUsage + """
                            | Found:
                            |""".trimMargin() + _existingTokenUsage)
                }
                val _columnsCustomOperator: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCustomOperator.put("entityId", TableInfo.Column("entityId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("nameCn", TableInfo.Column("nameCn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("packJson", TableInfo.Column("packJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("avatarPath", TableInfo.Column("avatarPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("replyCount", TableInfo.Column("replyCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The two weight columns are REAL, so the validator expects type REAL for them. An
                // INTEGER column at either name would fail the check.
                _columnsCustomOperator.put("replyCountWeight", TableInfo.Column("replyCountWeight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("replyLengthLevel", TableInfo.Column("replyLengthLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("replyLengthWeight", TableInfo.Column("replyLengthWeight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("initialMood", TableInfo.Column("initialMood", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("initialStatus", TableInfo.Column("initialStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperator.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCustomOperator: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCustomOperator: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoCustomOperator: TableInfo = TableInfo("custom_operator", _columnsCustomOperator, _foreignKeysCustomOperator, _indicesCustomOperator)
                val _existingCustomOperator: TableInfo = TableInfo.read(connection, "custom_operator")
                if (!_infoCustomOperator.equals(_existingCustomOperator)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |custom_operator(cn.norberio.perch.data.local.CustomOperatorEntity).
                            | Expected:
                            |""".trimMargin() + _infoCustomOperator + """
                            | Found:
                            |""".trimMargin() + _existingCustomOperator)
                }
                val _columnsCustomOperatorPortrait: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCustomOperatorPortrait.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperatorPortrait.put("characterId", TableInfo.Column("characterId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperatorPortrait.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperatorPortrait.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The fifth argument '' is the default exactly as written in the DDL, quotes
                // included. It must match the DEFAULT clause in createAllTables, or validation
                // fails even though the column type and nullness agree.
                _columnsCustomOperatorPortrait.put("description", TableInfo.Column("description", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperatorPortrait.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomOperatorPortrait.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCustomOperatorPortrait: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCustomOperatorPortrait: MutableSet<TableInfo.Index> = mutableSetOf()
                // This index lets lookups by characterId avoid a full table scan. Its name and
                // column must match the CREATE INDEX statement in createAllTables.
                _indicesCustomOperatorPortrait.add(TableInfo.Index("index_custom_operator_portrait_characterId", false, listOf("characterId"), listOf("ASC")))
                val _infoCustomOperatorPortrait: TableInfo = TableInfo("custom_operator_portrait", _columnsCustomOperatorPortrait, _foreignKeysCustomOperatorPortrait, _indicesCustomOperatorPortrait)
                val _existingCustomOperatorPortrait: TableInfo = TableInfo.read(connection, "custom_operator_portrait")
                if (!_infoCustomOperatorPortrait.equals(_existingCustomOperatorPortrait)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |custom_operator_portrait(cn.norberio.perch.data.local.CustomOperatorPortraitEntity).
                            | Expected:
                            |""".trimMargin() + _infoCustomOperatorPortrait + """
                            | Found:
                            |""".trimMargin() + _existingCustomOperatorPortrait)
                }
                val _columnsMigrationMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // key is the primary key, so each key value can appear in at most one
                // migration_meta row.
                _columnsMigrationMeta.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMigrationMeta.put("doneAt", TableInfo.Column("doneAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysMigrationMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesMigrationMeta: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoMigrationMeta: TableInfo = TableInfo("migration_meta", _columnsMigrationMeta, _foreignKeysMigrationMeta, _indicesMigrationMeta)
                val _existingMigrationMeta: TableInfo = TableInfo.read(connection, "migration_meta")
                if (!_infoMigrationMeta.equals(_existingMigrationMeta)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |migration_meta(cn.norberio.perch.data.local.MigrationMetaEntity).
                            | Expected:
                            |""".trimMargin() + _infoMigrationMeta + """
                            | Found:
                            |""".trimMargin() + _existingMigrationMeta)
                }
                // Reached only after all five tables matched their expected descriptions.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return delegate
    }

    /**
     * Both maps are empty because no shadow tables or views are declared. The tracker watches
     * exactly the five named tables.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "provider_config", "token_usage", "custom_operator", "custom_operator_portrait", "migration_meta")
    }

    /**
     * Deletes every row from the five tables. The schema and room_master_table are left in place.
     */
    public override fun clearAllTables() {
        super.performClear(false, "provider_config", "token_usage", "custom_operator", "custom_operator_portrait", "migration_meta")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation needs. Room uses this
     * map to check that those converters were supplied when the database was built.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(ProviderConfigDao::class, ProviderConfigDao_SharedDatabase_Impl.getRequiredConverters())
        _typeConvertersMap.put(TokenUsageDao::class, TokenUsageDao_SharedDatabase_Impl.getRequiredConverters())
        _typeConvertersMap.put(CustomOperatorDao::class, CustomOperatorDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(CustomOperatorPortraitDao::class, CustomOperatorPortraitDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(MigrationMetaDao::class, MigrationMetaDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * This database declares no auto-migration specs, so the set is empty.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list, so this class contributes no migrations of its own.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Each accessor returns the same cached DAO on every call after the first.
     */
    public override fun providerConfigDao(): ProviderConfigDao = _providerConfigDao.value

    public override fun tokenUsageDao(): TokenUsageDao = _tokenUsageDao.value

    public override fun customOperatorDao(): CustomOperatorDao = _customOperatorDao.value

    public override fun customOperatorPortraitDao(): CustomOperatorPortraitDao = _customOperatorPortraitDao.value

    public override fun migrationMetaDao(): MigrationMetaDao = _migrationMetaDao.value
}
