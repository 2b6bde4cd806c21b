/*
 * Keeps one open Room database for the current persona and switches it by closing and rebuilding
 * it under a lock. It also lets a suspend block visit every persona's database in turn. During
 * that visit the iterating flag makes require and currentOrNull refuse access. Each other
 * persona's database is opened, passed to the block and closed, and the active one is reopened in
 * finally. epoch rises at the start and at the end so observers can tell that connections changed.
 */
package cn.norberio.perch.data.local

import android.content.Context
import androidx.room.Room
import cn.norberio.perch.data.Persona
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.data.deleteEverywhereBlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 数据库持有者：[PerchDatabase] 是「按人格隔离的整库」，其文件名随当前人格
 * （[Persona.dbFile]）变化，所以不能在进程内持有一个永久单例。
 *
 * 本类按需持有一个连接：
 *  - [openNow] 打开（或切换到）指定人格的库；
 *  - [require] 取当前库（未打开则抛错）；
 *  - [forEachPersona] 临时遍历每个人格的库，
 *     遍历期间会切到各个库，结束后**必定**切回当前人格（finally）。
 *
 * [epoch] 在 [forEachPersona] 开始和结束时以及 [bumpEpoch] 调用时递增。
 */
class DatabaseHub(private val context: Context) {

    /**
     * Volatile because require, currentOrNull and isOpen read it without taking lock.
     */
    @Volatile
    private var database: PerchDatabase? = null

    /**
     * Guards the close-then-replace steps in openNow and close so two switches never interleave.
     */
    private val lock = Any()

    private val _epoch = MutableStateFlow(0L)
    val epoch: StateFlow<Long> = _epoch.asStateFlow()
    val epochValue: Long get() = _epoch.value

    /**
     * 遍历人格库（[forEachPersona]）期间置位；此时 [require] 拒绝访问。
     */
    @Volatile
    private var iterating = false

    /** 取当前人格的库；正在遍历或未打开则抛错（调用方应先 [openNow]）。 */
    fun require(): PerchDatabase {
        // This is checked before the null test, so during forEachPersona callers get the
        // maintenance error even while a database is open.
        check(!iterating) { "人格库正在维护中，暂不可用" }
        return database ?: error("数据库尚未就绪")
    }

    /** 取当前人格的库；未打开或正在遍历时为 null（不抛错）。 */
    fun currentOrNull(): PerchDatabase? = if (iterating) null else database

    fun isOpen(): Boolean = database != null

    /**
     * 打开（或切换到）[persona] 的库；已打开的库会先被关闭。
     */
    fun openNow(persona: Persona) {
        synchronized(lock) {
            database?.close()
            database = Room.databaseBuilder(context.applicationContext, PerchDatabase::class.java, persona.dbFile)
                .addMigrations(*PerchDatabase.MIGRATIONS)
                .build()
        }
    }

    /** 关闭当前库。 */
    fun close() {
        synchronized(lock) {
            database?.close()
            database = null
        }
    }

    /** 手动推进 [epoch] 一代。 */
    fun bumpEpoch() {
        _epoch.value = _epoch.value + 1L
    }

    /**
     * 对每个人格依次取其库并执行 [block]，结束后切回当前人格（不论成败）。
     * 当前人格使用已打开的库；其余人格的库逐个打开，用完即关闭。
     */
    suspend fun forEachPersona(block: suspend (Persona, PerchDatabase) -> Unit) = withContext(Dispatchers.IO) {
        val active = PersonaStore.active.value
        // 启用 fail-closed：遍历期间 require() 拒绝。整段 try 以 finally 复位。
        iterating = true
        // 遍历开始时推进一代。
        bumpEpoch()
        try {
            // Snapshot taken under lock; if nothing is open, the active persona is skipped.
            synchronized(lock) { database }?.let { block(active, it) }
            for (p in PersonaStore.all.value.filterNot { it.id == active.id }) {
                // openNow closes whatever is open, so the active database stays closed from the
                // first pass onward.
                openNow(p)
                try {
                    // require would throw here because iterating is set.
                    block(p, requireForIteration())
                } finally {
                    close()
                }
            }
        } finally {
            // 无论 block 成败，一律切回当前人格库。
            iterating = false
            // This runs even if block threw, so the active persona is reopened. For example, epoch
            // 5 becomes 6 at the start and 7 here.
            openNow(active)
            bumpEpoch()
        }
    }

    /**
     * 给 [forEachPersona] 用的块：在每个人格库里删掉自定义干员 [entityId] 及其全部关联行
     * （会话、消息、记忆、状态、信任、世界书、立绘）。
     */
    fun deleteOperatorFromPersona(entityId: String): suspend (Persona, PerchDatabase) -> Unit =
        { persona, database -> deleteEverywhereBlock(persona, database, entityId) }

    /** 遍历期间取当前打开的库，不受 [iterating] 限制。 */
    private fun requireForIteration(): PerchDatabase {
        return database ?: error("数据库尚未就绪")
    }

}
