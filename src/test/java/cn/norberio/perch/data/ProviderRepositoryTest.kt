package cn.norberio.perch.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.security.RuntimeConfig
import cn.norberio.perch.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProviderRepositoryTest {
    private lateinit var db: SharedDatabase
    private lateinit var repo: ProviderRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SharedDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        repo = ProviderRepository(db, Dispatchers.IO)
    }

    @After
    fun tearDown() {
        db.close()
        RuntimeConfig.replaceAll(emptyList())
    }

    /**
     * Each input differs only by name and the model derived from it (m-a, m-b, and so on).
     */
    private fun input(name: String) = ProviderInput(name, "custom_openai", "OPENAI", "https://127.0.0.1:8443/v1", "m-$name", false, "", 0, 0)

    @Test
    fun apiKeyIsStoredEncryptedAndReadBack() = runBlocking {
        // The key is passed with surrounding spaces, and decryptKey returns it trimmed.
        val id = repo.add(input("a"), " sk-secret-123 ")
        val row = db.providerConfigDao().byId(id)!!
        assertNotNull(row.keyIv)
        // The stored cipher text must not contain the plain key.
        assertFalse(row.keyCipher!!.contains("sk-secret"))
        assertEquals("sk-secret-123", repo.decryptKey(id))

        // A blank key on update keeps the stored one; a new key replaces it.
        repo.update(id, input("a2"), "  ")
        assertEquals("sk-secret-123", repo.decryptKey(id))
        repo.update(id, input("a2"), "sk-other")
        assertEquals("sk-other", repo.decryptKey(id))

        repo.refreshRuntime()
        assertEquals(listOf("sk-other"), RuntimeConfig.usable.map { it.apiKey })
    }

    @Test
    fun orderAndLegacyMigrationFeedRuntime() = runBlocking {
        repo.migrateLegacy("https://legacy.example/v1", "old-model")
        // The second migration adds no row. The runtime list below holds exactly three providers,
        // c, the first legacy row, and b, so only one legacy row exists.
        repo.migrateLegacy("https://second.example/v1", "ignored")
        val b = repo.add(input("b"), "k-b")
        val c = repo.add(input("c"), "k-c")
        // The first row listed is taken to be the migrated one, since it was added before b and c.
        val legacy = repo.listAll().first().id
        repo.reorder(listOf(c, legacy, b))
        repo.refreshRuntime()
        val runtime = RuntimeConfig.providers.value
        assertEquals(listOf(c, legacy, b), runtime.map { it.id })
        // The migrated row has no key, so it is listed but not usable.
        assertEquals(listOf(c, b), RuntimeConfig.usable.map { it.id })
        repo.delete(c)
        assertTrue(repo.listAll().none { it.id == c })
    }
}
