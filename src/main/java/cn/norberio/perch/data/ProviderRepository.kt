package cn.norberio.perch.data

import cn.norberio.perch.data.local.ProviderConfigEntity
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.security.ApiKeyCipher
import cn.norberio.perch.security.RuntimeConfig
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** 把 Room 行转成展示模型;缺省列给默认值,有 IV 和密文才算存有密钥。 */
private fun ProviderConfigEntity.toDomain(): ProviderConfig = ProviderConfig(
    id = id,
    displayName = displayName ?: "",
    vendorId = vendorId ?: "custom_openai",
    protocol = protocol ?: "OPENAI",
    baseUrl = baseUrl,
    model = model,
    hasKey = !keyIv.isNullOrBlank() && !keyCipher.isNullOrBlank(),
    sortOrder = sortOrder,
    thinkingEnabled = (thinkingEnabled ?: 0) != 0,
    thinkingLevel = thinkingLevel ?: "",
    thinkingBudget = thinkingBudget ?: 0,
    maxOutputTokens = maxOutputTokens ?: 0,
)

/**
 * 服务商配置的 CRUD 仓库。数据库与解密操作均派发到 IO dispatcher。
 * 列表的添加/移除/排序持久化到数据库。
 */
class ProviderRepository(
    private val shared: SharedDatabase,
    private val io: CoroutineDispatcher,
) {
    // A getter rather than a stored field, so every access calls providerConfigDao() on the shared
    // database.
    private val dao get() = shared.providerConfigDao()

    /** 观察全部服务商配置。 */
    fun observeAll(): Flow<List<ProviderConfig>> =
        dao.observeAll().map { list -> list.map { it.toDomain() } }.flowOn(io)

    suspend fun listAll(): List<ProviderConfig> = withContext(io) {
        dao.listAll().map { it.toDomain() }
    }

    suspend fun byId(id: String): ProviderConfig? = withContext(io) {
        dao.byId(id)?.toDomain()
    }

    /** 新增服务商。密钥加密后落库；返回生成的 id。 */
    suspend fun add(input: ProviderInput, apiKey: String): String = withContext(io) {
        // A null result from encrypt throws IllegalStateException before any row is written, so
        // add never stores a provider without its key.
        val encrypted = ApiKeyCipher.encrypt(apiKey.trim())
            ?: error("密钥加密失败，无法保存。")
        val id = UUID.randomUUID().toString()
        // sortOrder is maxOrder() plus one, which places the new provider after the others; stored
        // orders 0, 1 and 2 give 3.
        dao.upsert(
            ProviderConfigEntity(
                id = id,
                baseUrl = input.baseUrl.trim(),
                model = input.model.trim(),
                keyIv = encrypted.iv,
                keyCipher = encrypted.cipher,
                sortOrder = dao.maxOrder() + 1,
                createdAt = System.currentTimeMillis(),
                displayName = input.displayName.trim(),
                vendorId = input.vendorId,
                protocol = input.protocol,
                thinkingEnabled = if (input.thinkingEnabled) 1 else 0,
                thinkingLevel = input.thinkingLevel,
                thinkingBudget = input.thinkingBudget,
                maxOutputTokens = input.maxOutputTokens,
            )
        )
        // The random UUID is returned so the caller can refer to the new row without querying
        // again.
        id
    }

    /**
     * 更新服务商。apiKey 为 null 或空白表示保留原密钥不变（便于仅改其它字段）；
     * 否则重新加密覆盖。
     */
    suspend fun update(id: String, input: ProviderInput, apiKey: String?): Unit = withContext(io) {
        // Updating a deleted id throws rather than recreating it, so the id, sortOrder and
        // createdAt of the existing row carry over via copy.
        val existing = dao.byId(id) ?: error("该配置已不存在。")
        // A null or blank apiKey gives a null reEncrypted, so the elvis operators below keep the
        // stored IV and cipher. A non-blank key is trimmed and encrypted, and an encryption
        // failure throws before the upsert, leaving the row untouched.
        val reEncrypted = apiKey?.takeIf { it.isNotBlank() }?.let {
            ApiKeyCipher.encrypt(it.trim()) ?: error("密钥加密失败，无法保存。")
        }
        dao.upsert(
            existing.copy(
                baseUrl = input.baseUrl.trim(),
                model = input.model.trim(),
                keyIv = reEncrypted?.iv ?: existing.keyIv,
                keyCipher = reEncrypted?.cipher ?: existing.keyCipher,
                displayName = input.displayName.trim(),
                vendorId = input.vendorId,
                protocol = input.protocol,
                thinkingEnabled = if (input.thinkingEnabled) 1 else 0,
                thinkingLevel = input.thinkingLevel,
                thinkingBudget = input.thinkingBudget,
                maxOutputTokens = input.maxOutputTokens,
            )
        )
    }

    suspend fun delete(id: String): Unit = withContext(io) {
        dao.delete(id)
    }

    /** 用新顺序写回排序。 */
    suspend fun reorder(orderedIds: List<String>): Unit = withContext(io) {
        dao.reorder(orderedIds)
    }

    /** 把 id 对应的密钥解密出来；配置不存在时返回 null。 */
    suspend fun decryptKey(id: String): String? = withContext(io) {
        // Returns null when no row has this id; otherwise it returns whatever decrypt gives for
        // the stored IV and cipher pair.
        dao.byId(id)?.let { ApiKeyCipher.decrypt(it.keyIv, it.keyCipher) }
    }

    /**
     * 解析为执行层对象。密钥在此解密。
     */
    suspend fun runtimeProviders(): List<RuntimeConfig.Provider> = withContext(io) {
        dao.listAll().map { e ->
            RuntimeConfig.Provider(
                id = e.id,
                baseUrl = e.baseUrl,
                model = e.model,
                apiKey = ApiKeyCipher.decrypt(e.keyIv, e.keyCipher) ?: "",
                displayName = e.displayName ?: "",
                vendorId = e.vendorId ?: "custom_openai",
                protocol = e.protocol ?: "OPENAI",
                thinkingEnabled = (e.thinkingEnabled ?: 0) != 0,
                thinkingLevel = e.thinkingLevel ?: "",
                thinkingBudget = e.thinkingBudget ?: 0,
                maxOutputTokens = e.maxOutputTokens ?: 0,
            )
        }
    }

    /** 用解密后的最新配置替换执行层快照。 */
    suspend fun refreshRuntime() {
        // runtimeProviders switches to io itself, so this method can be called from any
        // dispatcher.
        RuntimeConfig.replaceAll(runtimeProviders())
    }

    /**
     * 一次性迁移：将旧版的单一服务商（baseUrl+model）作为首个配置导入。
     * 仅当服务商表为空且 baseUrl、model 均非空白时执行。密钥为空（用户需重新填写）。
     */
    suspend fun migrateLegacy(baseUrl: String, model: String): Unit = withContext(io) {
        // Checking the count first makes the import happen at most once; after the first row
        // exists, later calls return without writing.
        if (dao.count() > 0) return@withContext
        if (baseUrl.isBlank() || model.isBlank()) return@withContext
        // The imported row has null IV and cipher, so its hasKey is false until the user enters a
        // key. Its sortOrder is 0, which puts it first.
        dao.upsert(
            ProviderConfigEntity(
                id = UUID.randomUUID().toString(),
                baseUrl = baseUrl.trim(),
                model = model.trim(),
                keyIv = null,
                keyCipher = null,
                sortOrder = 0,
                createdAt = System.currentTimeMillis(),
                vendorId = "custom_openai",
                protocol = "OPENAI",
            )
        )
    }
}
