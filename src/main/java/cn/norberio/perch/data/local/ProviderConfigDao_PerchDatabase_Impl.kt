/*
 * Reads and writes the provider_config table through Room for the ProviderConfigDao contract.
 * Writes go through an INSERT OR REPLACE adapter or through UPDATE and DELETE statements prepared
 * inside each method. Reads prepare a SELECT, look up every column index by name once, then map
 * each row into a ProviderConfigEntity, turning SQL NULL into Kotlin null for the optional fields.
 * Every prepared statement is closed in a finally block. observeAll wraps the same query that
 * listAll runs in a Flow that reruns when provider_config changes, and reorder runs the
 * interface's default body inside one transaction.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ClassName", "FunctionName", "LocalVariableName", "LABEL_NAME_CLASH")
public class ProviderConfigDao_PerchDatabase_Impl(
  __db: RoomDatabase,
) : ProviderConfigDao {
  /**
   * Database handle that every query and write in this class runs against, through
   * performSuspending, performInTransactionSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; it pairs the INSERT text with the binder
   * that fills its fourteen placeholders.
   */
  private val __insertAdapterOfProviderConfigEntity: EntityInsertAdapter<ProviderConfigEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfProviderConfigEntity = object : EntityInsertAdapter<ProviderConfigEntity>() {
      // When the new row collides with an existing row on a uniqueness constraint, OR REPLACE
      // makes SQLite delete the old row and insert this one. Every column is therefore overwritten
      // rather than merged, and a null optional field replaces any value stored before.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `provider_config` (`id`,`baseUrl`,`model`,`keyIv`,`keyCipher`,`sortOrder`,`createdAt`,`displayName`,`vendorId`,`protocol`,`thinkingEnabled`,`thinkingLevel`,`thinkingBudget`,`maxOutputTokens`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and follow the column list in the INSERT text. For
      // example, keyIv is the fourth listed column, so it binds at 4. Adding or reordering a
      // column means changing both the SQL and these indices together.
      protected override fun bind(statement: SQLiteStatement, entity: ProviderConfigEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.baseUrl)
        statement.bindText(3, entity.model)
        // Each optional field is read into a local once, and SQL NULL is bound when it is null.
        // This lets a stored NULL come back as Kotlin null on read.
        val _tmpKeyIv: String? = entity.keyIv
        if (_tmpKeyIv == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpKeyIv)
        }
        val _tmpKeyCipher: String? = entity.keyCipher
        if (_tmpKeyCipher == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpKeyCipher)
        }
        // The Int sort order is widened to Long for binding, so no value is lost on the way in.
        statement.bindLong(6, entity.sortOrder.toLong())
        statement.bindLong(7, entity.createdAt)
        val _tmpDisplayName: String? = entity.displayName
        if (_tmpDisplayName == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDisplayName)
        }
        val _tmpVendorId: String? = entity.vendorId
        if (_tmpVendorId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpVendorId)
        }
        val _tmpProtocol: String? = entity.protocol
        if (_tmpProtocol == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpProtocol)
        }
        // Stored as an integer column. A null here stays distinct from 0, so a missing setting can
        // be told apart from an explicit off value.
        val _tmpThinkingEnabled: Int? = entity.thinkingEnabled
        if (_tmpThinkingEnabled == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpThinkingEnabled.toLong())
        }
        val _tmpThinkingLevel: String? = entity.thinkingLevel
        if (_tmpThinkingLevel == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpThinkingLevel)
        }
        val _tmpThinkingBudget: Int? = entity.thinkingBudget
        if (_tmpThinkingBudget == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpThinkingBudget.toLong())
        }
        val _tmpMaxOutputTokens: Int? = entity.maxOutputTokens
        if (_tmpMaxOutputTokens == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpMaxOutputTokens.toLong())
        }
      }
    }
  }

  /**
   * The flags select a write (not read-only) run inside a transaction, so the single insert either
   * fully applies or leaves the table unchanged.
   */
  public override suspend fun upsert(entity: ProviderConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProviderConfigEntity.insert(_connection, entity)
  }

  // Runs the interface's default reorder inside a single transaction.
  public override suspend fun reorder(ids: List<String>): Unit = performInTransactionSuspending(__db) {
    // The qualified super call reaches the interface's own body. A plain reorder(ids) call would
    // resolve to this override and recurse without end.
    super@ProviderConfigDao_PerchDatabase_Impl.reorder(ids)
  }

  /**
   * Emits the full ordered list, then emits again whenever provider_config is written. Collectors
   * get a fresh List on each emission rather than a live view.
   */
  public override fun observeAll(): Flow<List<ProviderConfigEntity>> {
    // createdAt breaks ties. Two rows that share sortOrder 2 with createdAt 100 and 50 come out as
    // the 50 row first, then the 100 row.
    val _sql: String = "SELECT * FROM provider_config ORDER BY sortOrder ASC, createdAt ASC"
    // The table name array tells Room which table's invalidation should rerun this block. Reads
    // from any other table would not trigger a new emission unless they were listed here.
    return createFlow(__db, false, arrayOf("provider_config")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once, before the row loop, so SELECT * column order does
        // not matter. A column missing from the result makes the lookup throw before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfKeyIv: Int = getColumnIndexOrThrow(_stmt, "keyIv")
        val _columnIndexOfKeyCipher: Int = getColumnIndexOrThrow(_stmt, "keyCipher")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfVendorId: Int = getColumnIndexOrThrow(_stmt, "vendorId")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfThinkingEnabled: Int = getColumnIndexOrThrow(_stmt, "thinkingEnabled")
        val _columnIndexOfThinkingLevel: Int = getColumnIndexOrThrow(_stmt, "thinkingLevel")
        val _columnIndexOfThinkingBudget: Int = getColumnIndexOrThrow(_stmt, "thinkingBudget")
        val _columnIndexOfMaxOutputTokens: Int = getColumnIndexOrThrow(_stmt, "maxOutputTokens")
        val _result: MutableList<ProviderConfigEntity> = mutableListOf()
        // step() advances one row and returns false after the last one. An empty table therefore
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: ProviderConfigEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpKeyIv: String?
          if (_stmt.isNull(_columnIndexOfKeyIv)) {
            _tmpKeyIv = null
          } else {
            _tmpKeyIv = _stmt.getText(_columnIndexOfKeyIv)
          }
          val _tmpKeyCipher: String?
          if (_stmt.isNull(_columnIndexOfKeyCipher)) {
            _tmpKeyCipher = null
          } else {
            _tmpKeyCipher = _stmt.getText(_columnIndexOfKeyCipher)
          }
          val _tmpSortOrder: Int
          // toInt keeps only the low 32 bits. A stored value outside the Int range would come back
          // changed rather than raising an error.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpVendorId: String?
          if (_stmt.isNull(_columnIndexOfVendorId)) {
            _tmpVendorId = null
          } else {
            _tmpVendorId = _stmt.getText(_columnIndexOfVendorId)
          }
          val _tmpProtocol: String?
          if (_stmt.isNull(_columnIndexOfProtocol)) {
            _tmpProtocol = null
          } else {
            _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          }
          val _tmpThinkingEnabled: Int?
          if (_stmt.isNull(_columnIndexOfThinkingEnabled)) {
            _tmpThinkingEnabled = null
          } else {
            _tmpThinkingEnabled = _stmt.getLong(_columnIndexOfThinkingEnabled).toInt()
          }
          val _tmpThinkingLevel: String?
          if (_stmt.isNull(_columnIndexOfThinkingLevel)) {
            _tmpThinkingLevel = null
          } else {
            _tmpThinkingLevel = _stmt.getText(_columnIndexOfThinkingLevel)
          }
          val _tmpThinkingBudget: Int?
          if (_stmt.isNull(_columnIndexOfThinkingBudget)) {
            _tmpThinkingBudget = null
          } else {
            _tmpThinkingBudget = _stmt.getLong(_columnIndexOfThinkingBudget).toInt()
          }
          val _tmpMaxOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfMaxOutputTokens)) {
            _tmpMaxOutputTokens = null
          } else {
            _tmpMaxOutputTokens = _stmt.getLong(_columnIndexOfMaxOutputTokens).toInt()
          }
          // Arguments are positional, so their order must match ProviderConfigEntity's constructor
          // parameters exactly. Swapping two String fields, such as baseUrl and model, would still
          // compile.
          _item = ProviderConfigEntity(_tmpId,_tmpBaseUrl,_tmpModel,_tmpKeyIv,_tmpKeyCipher,_tmpSortOrder,_tmpCreatedAt,_tmpDisplayName,_tmpVendorId,_tmpProtocol,_tmpThinkingEnabled,_tmpThinkingLevel,_tmpThinkingBudget,_tmpMaxOutputTokens)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a row conversion
        // throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot with the same query and ordering as observeAll, for callers that need the
   * current rows once rather than a stream.
   */
  public override suspend fun listAll(): List<ProviderConfigEntity> {
    val _sql: String = "SELECT * FROM provider_config ORDER BY sortOrder ASC, createdAt ASC"
    // Runs as a read-only query outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfKeyIv: Int = getColumnIndexOrThrow(_stmt, "keyIv")
        val _columnIndexOfKeyCipher: Int = getColumnIndexOrThrow(_stmt, "keyCipher")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfVendorId: Int = getColumnIndexOrThrow(_stmt, "vendorId")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfThinkingEnabled: Int = getColumnIndexOrThrow(_stmt, "thinkingEnabled")
        val _columnIndexOfThinkingLevel: Int = getColumnIndexOrThrow(_stmt, "thinkingLevel")
        val _columnIndexOfThinkingBudget: Int = getColumnIndexOrThrow(_stmt, "thinkingBudget")
        val _columnIndexOfMaxOutputTokens: Int = getColumnIndexOrThrow(_stmt, "maxOutputTokens")
        val _result: MutableList<ProviderConfigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProviderConfigEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpKeyIv: String?
          if (_stmt.isNull(_columnIndexOfKeyIv)) {
            _tmpKeyIv = null
          } else {
            _tmpKeyIv = _stmt.getText(_columnIndexOfKeyIv)
          }
          val _tmpKeyCipher: String?
          if (_stmt.isNull(_columnIndexOfKeyCipher)) {
            _tmpKeyCipher = null
          } else {
            _tmpKeyCipher = _stmt.getText(_columnIndexOfKeyCipher)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpVendorId: String?
          if (_stmt.isNull(_columnIndexOfVendorId)) {
            _tmpVendorId = null
          } else {
            _tmpVendorId = _stmt.getText(_columnIndexOfVendorId)
          }
          val _tmpProtocol: String?
          if (_stmt.isNull(_columnIndexOfProtocol)) {
            _tmpProtocol = null
          } else {
            _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          }
          val _tmpThinkingEnabled: Int?
          if (_stmt.isNull(_columnIndexOfThinkingEnabled)) {
            _tmpThinkingEnabled = null
          } else {
            _tmpThinkingEnabled = _stmt.getLong(_columnIndexOfThinkingEnabled).toInt()
          }
          val _tmpThinkingLevel: String?
          if (_stmt.isNull(_columnIndexOfThinkingLevel)) {
            _tmpThinkingLevel = null
          } else {
            _tmpThinkingLevel = _stmt.getText(_columnIndexOfThinkingLevel)
          }
          val _tmpThinkingBudget: Int?
          if (_stmt.isNull(_columnIndexOfThinkingBudget)) {
            _tmpThinkingBudget = null
          } else {
            _tmpThinkingBudget = _stmt.getLong(_columnIndexOfThinkingBudget).toInt()
          }
          val _tmpMaxOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfMaxOutputTokens)) {
            _tmpMaxOutputTokens = null
          } else {
            _tmpMaxOutputTokens = _stmt.getLong(_columnIndexOfMaxOutputTokens).toInt()
          }
          _item = ProviderConfigEntity(_tmpId,_tmpBaseUrl,_tmpModel,_tmpKeyIv,_tmpKeyCipher,_tmpSortOrder,_tmpCreatedAt,_tmpDisplayName,_tmpVendorId,_tmpProtocol,_tmpThinkingEnabled,_tmpThinkingLevel,_tmpThinkingBudget,_tmpMaxOutputTokens)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row whose id equals the argument, or null when no row matches.
   */
  public override suspend fun byId(id: String): ProviderConfigEntity? {
    val _sql: String = "SELECT * FROM provider_config WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter, so its text is never spliced into the SQL.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfKeyIv: Int = getColumnIndexOrThrow(_stmt, "keyIv")
        val _columnIndexOfKeyCipher: Int = getColumnIndexOrThrow(_stmt, "keyCipher")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfVendorId: Int = getColumnIndexOrThrow(_stmt, "vendorId")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfThinkingEnabled: Int = getColumnIndexOrThrow(_stmt, "thinkingEnabled")
        val _columnIndexOfThinkingLevel: Int = getColumnIndexOrThrow(_stmt, "thinkingLevel")
        val _columnIndexOfThinkingBudget: Int = getColumnIndexOrThrow(_stmt, "thinkingBudget")
        val _columnIndexOfMaxOutputTokens: Int = getColumnIndexOrThrow(_stmt, "maxOutputTokens")
        val _result: ProviderConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpKeyIv: String?
          if (_stmt.isNull(_columnIndexOfKeyIv)) {
            _tmpKeyIv = null
          } else {
            _tmpKeyIv = _stmt.getText(_columnIndexOfKeyIv)
          }
          val _tmpKeyCipher: String?
          if (_stmt.isNull(_columnIndexOfKeyCipher)) {
            _tmpKeyCipher = null
          } else {
            _tmpKeyCipher = _stmt.getText(_columnIndexOfKeyCipher)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpVendorId: String?
          if (_stmt.isNull(_columnIndexOfVendorId)) {
            _tmpVendorId = null
          } else {
            _tmpVendorId = _stmt.getText(_columnIndexOfVendorId)
          }
          val _tmpProtocol: String?
          if (_stmt.isNull(_columnIndexOfProtocol)) {
            _tmpProtocol = null
          } else {
            _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          }
          val _tmpThinkingEnabled: Int?
          if (_stmt.isNull(_columnIndexOfThinkingEnabled)) {
            _tmpThinkingEnabled = null
          } else {
            _tmpThinkingEnabled = _stmt.getLong(_columnIndexOfThinkingEnabled).toInt()
          }
          val _tmpThinkingLevel: String?
          if (_stmt.isNull(_columnIndexOfThinkingLevel)) {
            _tmpThinkingLevel = null
          } else {
            _tmpThinkingLevel = _stmt.getText(_columnIndexOfThinkingLevel)
          }
          val _tmpThinkingBudget: Int?
          if (_stmt.isNull(_columnIndexOfThinkingBudget)) {
            _tmpThinkingBudget = null
          } else {
            _tmpThinkingBudget = _stmt.getLong(_columnIndexOfThinkingBudget).toInt()
          }
          val _tmpMaxOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfMaxOutputTokens)) {
            _tmpMaxOutputTokens = null
          } else {
            _tmpMaxOutputTokens = _stmt.getLong(_columnIndexOfMaxOutputTokens).toInt()
          }
          _result = ProviderConfigEntity(_tmpId,_tmpBaseUrl,_tmpModel,_tmpKeyIv,_tmpKeyCipher,_tmpSortOrder,_tmpCreatedAt,_tmpDisplayName,_tmpVendorId,_tmpProtocol,_tmpThinkingEnabled,_tmpThinkingLevel,_tmpThinkingBudget,_tmpMaxOutputTokens)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows in provider_config, which is 0 for an empty table.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM provider_config"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate SELECT without GROUP BY yields exactly one row, so this branch reads the
        // count from that row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun maxOrder(): Int {
    // COALESCE turns the NULL that MAX gives on an empty table into -1. For example, rows with
    // sortOrder 0 and 3 give 3, while no rows gives -1, so adding 1 to the result always yields an
    // unused position at or above 0.
    val _sql: String = "SELECT COALESCE(MAX(sortOrder), -1) FROM provider_config"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id. An id that matches nothing deletes no rows and raises no error.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM provider_config WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE. Nothing is read back, so the caller cannot learn how
        // many rows were removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes a new sortOrder for one row by id. An unknown id updates nothing, and other rows keep
   * their values, so duplicate orders are possible.
   */
  public override suspend fun setOrder(id: String, order: Int) {
    val _sql: String = "UPDATE provider_config SET sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind positions follow the placeholders in the SQL: the order value fills the first ? in
        // SET and the id fills the second ? in WHERE.
        _stmt.bindLong(_argIndex, order.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converter classes this DAO needs. The list is empty because every column maps
   * directly to a String, Int or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
