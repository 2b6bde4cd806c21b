/*
 * Implements StatsDao by running the five-subquery SELECT inside a Room Flow and mapping the
 * single result row to a StatsRow. The Flow re-runs the query whenever any of the five listed
 * tables changes.
 */
package cn.norberio.perch.data.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint:standard:filename", "ktlint:standard:no-consecutive-comments")
public class StatsDao_Impl(
    private val __db: RoomDatabase,
) : StatsDao {
    public override fun observeStats(): Flow<StatsRow> {
        val _sql: String = """
        SELECT
            (SELECT COUNT(*) FROM operator) AS operatorCount,
            (SELECT COUNT(*) FROM conversation) AS conversationCount,
            (SELECT COUNT(*) FROM message WHERE role = 'user') AS turnCount,
            (SELECT COALESCE(SUM(totalTokens), 0) FROM token_usage) AS tokenTotal,
            (SELECT COALESCE(imageCount, 0) FROM import_meta WHERE id = 'worldview') AS imageCount
        """
        // The false argument runs the read outside a transaction. The table array must name every
        // table the SQL reads; a write to a table left out of it would not refresh the Flow.
        return createFlow(__db, false, arrayOf("operator", "conversation", "message", "token_usage", "import_meta")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // A SELECT made only of scalar subqueries, with no FROM clause, always yields
                // exactly one row. The else branch is therefore a guard, not an expected path.
                if (_stmt.step()) {
                    val _result: StatsRow
                    val _tmpOperatorCount: Int
                    // Columns are read by position, 0 through 4 in SELECT order. Reordering the
                    // SELECT means changing these indexes as well.
                    _tmpOperatorCount = _stmt.getLong(0).toInt()
                    val _tmpConversationCount: Int
                    _tmpConversationCount = _stmt.getLong(1).toInt()
                    val _tmpTurnCount: Int
                    _tmpTurnCount = _stmt.getLong(2).toInt()
                    val _tmpTokenTotal: Int
                    _tmpTokenTotal = _stmt.getLong(3).toInt()
                    val _tmpImageCount: Int
                    _tmpImageCount = _stmt.getLong(4).toInt()
                    _result = StatsRow(_tmpOperatorCount,_tmpConversationCount,_tmpTurnCount,_tmpTokenTotal,_tmpImageCount)
                    _result
                } else {
                    error("The query result was empty, but expected a single row to return a NON-NULL object of type 'cn.norberio.perch.`data`.local.StatsRow'.")
                }
            } finally {
                // The statement is closed in finally, so it is released even when a read throws or
                // the empty-result error fires.
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * StatsDao needs no type converters, so this list is empty.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
