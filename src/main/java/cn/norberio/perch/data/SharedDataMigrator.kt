/*
 * Moves provider configs and token usage from one persona database into the shared database, one
 * flagged part at a time. Each part's writes and its done flag share a single transaction, so a
 * failed part stays unflagged and runs again on the next call.
 */
package cn.norberio.perch.data

import androidx.room.withTransaction
import cn.norberio.perch.data.local.MigrationMetaEntity
import cn.norberio.perch.data.local.PerchDatabase
import cn.norberio.perch.data.local.SharedDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class SharedDataMigrator(
    private val shared: SharedDatabase,
    private val io: CoroutineDispatcher,
) {
    /**
     * Copies provider configs and token usage rows from [persona] into the shared database.
     * Each part runs only once; completion is recorded in the migration meta table.
     */
    suspend fun migrate(persona: PerchDatabase) = withContext(io) {
        val meta = shared.migrationMetaDao()

        if (meta.isDone(KEY_PROVIDER) == 0) {
            val rows = persona.providerConfigDao().listAll()
            shared.withTransaction {
                // Upsert replaces a config already stored under the same key instead of adding a
                // duplicate.
                rows.forEach { shared.providerConfigDao().upsert(it) }
                meta.markDone(MigrationMetaEntity(KEY_PROVIDER, System.currentTimeMillis()))
            }
        }

        if (meta.isDone(KEY_TOKEN) == 0) {
            val rows = persona.tokenUsageDao().allOnce()
            shared.withTransaction {
                // The id is reset to 0 so the persona's own keys are not carried into the shared
                // table.
                rows.forEach { shared.tokenUsageDao().insert(it.copy(id = 0)) }
                meta.markDone(MigrationMetaEntity(KEY_TOKEN, System.currentTimeMillis()))
            }
        }
    }

    private companion object {
        const val KEY_PROVIDER = "provider_config"
        const val KEY_TOKEN = "token_usage"
    }
}
