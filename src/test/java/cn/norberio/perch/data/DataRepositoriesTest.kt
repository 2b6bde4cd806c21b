/*
 * Runs the data repositories against real Room databases under Robolectric: a persona database
 * opened through DatabaseHub, and a shared database built with the shared migration list. setUp
 * initializes PersonaStore first, because the hub is opened for whichever persona it reports as
 * active. tearDown closes both handles. The tests cover splitting old multi-paragraph replies, a
 * full backup round trip through a content Uri backed by a cache file, and the worldview import
 * running only once.
 */
package cn.norberio.perch.data

import android.app.Application
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MemoryType
import cn.norberio.perch.data.local.OperatorPortraitEntity
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.data.model.ImportState
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 数据层仓库在真实 Room 库上的行为，仓库按 di/AppModule 的方式构建。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRepositoriesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val io = Dispatchers.IO
    private lateinit var hub: DatabaseHub
    private lateinit var shared: SharedDatabase
    private lateinit var conversations: ConversationRepository

    @Before
    fun setUp() {
        PersonaStore.init(context)
        // The hub is opened for PersonaStore.active, so PersonaStore.init must run first. Later
        // DAO access goes through hub.require().
        hub = DatabaseHub(context).also { it.openNow(PersonaStore.active.value) }
        // This database is built by file name, not in memory, and uses the same MIGRATIONS list
        // that the migration test checks.
        shared = Room.databaseBuilder(context, SharedDatabase::class.java, "perch_shared.db")
            .addMigrations(*SharedDatabase.MIGRATIONS)
            .build()
        conversations = ConversationRepository(hub, shared, io)
    }

    @After
    fun tearDown() {
        hub.close()
        shared.close()
    }

    @Test
    fun legacyMultiParagraphRepliesAreSplitIntoBubblesOnce() = runBlocking {
        val conv = conversations.getOrCreateForOperator("char_baiyan", "白砚")
        conversations.upsertMessage(conv.id, "u1", "user", "你好", createdAt = 1L)
        // The three paragraphs are separated by a blank line and then by a single newline. The
        // expected bubbles show that both kinds of break split.
        conversations.upsertMessage(conv.id, "a1", "assistant", "（放下笔）\n\n博士阁下。\n请坐。", createdAt = 2L)

        // 旧版多段回复拆成逐段气泡：第一段留在原消息里，其余各段新增。
        assertEquals(2, conversations.splitLegacyMultiParagraphMessages())
        // The user message comes first, then the three bubbles in paragraph order. The first
        // bubble is the original assistant row, now trimmed to its first paragraph.
        assertEquals(
            listOf("你好", "（放下笔）", "博士阁下。", "请坐。"),
            conversations.loadMessages(conv.id).map { it.text },
        )
        // The count above is the number of new rows, 3 paragraphs minus the 1 kept in place = 2.
        // Here a second pass finds nothing left to split.
        assertEquals(0, conversations.splitLegacyMultiParagraphMessages())
    }

    @Test
    /** The chats of a backup are BackupExportScreenTest's; here lore, memories and uploaded portraits. */
    fun backupExportThenImportRestoresLoreMemoriesAndPortraits() = runBlocking {
        val lore = LoreRepository(hub, io)
        lore.upsert(LoreEntry("", "书院", listOf("书院"), "炎国的书院。", "prefix", 1, true, false, false), "char_baiyan")
        val memories = MemoryRepository(hub, io)
        memories.insert("char_baiyan", MemoryType.LONG, "博士送过她一方砚台", 4)

        val images = ImageStorage(context, io)
        // The file sits under filesDir. The portrait row below stores the same location as a
        // local: prefix plus a path relative to filesDir, and the final assertion strips that
        // prefix to find the file again.
        val portraitFile = File(context.filesDir, "operator_images/doctor/p1.webp")
        images.write(portraitFile, byteArrayOf(1, 2, 3))
        hub.require().operatorPortraitDao().upsert(
            OperatorPortraitEntity("p1", "char_baiyan", "书院", "local:operator_images/doctor/p1.webp", "", "upload", 1L, 0),
        )
        val files = CustomOperatorFiles(context, io, images)
        val sync = CustomOperatorSync(hub, shared, io)
        // The backup needs the custom-operator, persona, provider and image stores too, although
        // this test only checks lore, memories and portraits.
        val backup = BackupService(
            context, hub, shared, CustomOperatorRepository(hub, shared, files, sync, io), files,
            PersonaStorage(context), ProviderRepository(shared, io), images, io,
        )
        val file = File(context.cacheDir, "backup.zip")
        // No real provider serves this Uri. The shadow resolver maps it to the cache file, for
        // writing on export and reading on import, so both directions use the same bytes.
        val zip = Uri.parse("content://perch.test/backup.zip")
        shadowOf(context.contentResolver).apply {
            registerOutputStreamSupplier(zip) { FileOutputStream(file) }
            registerInputStreamSupplier(zip) { FileInputStream(file) }
        }
        backup.export(zip, BackupSelection(complete = true))

        // 换成一个空库，再从备份导入。
        hub.close()
        // The hub is closed before the active persona's file is deleted, so the reopen below
        // starts on an empty database. The portrait file is also deleted, so it can only come back
        // through the import.
        context.deleteDatabase(PersonaStore.active.value.dbFile)
        portraitFile.delete()
        hub.openNow(PersonaStore.active.value)
        // Confirms that the reopened database really is empty before the import.
        assertTrue(memories.all("char_baiyan").isEmpty())
        backup.import(zip)

        assertEquals(listOf("书院"), lore.observeForScope("char_baiyan").first().map { it.title })
        assertEquals(listOf("博士送过她一方砚台"), memories.all("char_baiyan").map { it.content })
        // 上传立绘：记录指向的文件随备份写回原处。
        val portrait = hub.require().operatorPortraitDao().byId("p1")!!
        // The file is found through the path in the imported row, not through portraitFile. This
        // checks the restored record and the restored bytes together.
        assertEquals(listOf<Byte>(1, 2, 3), images.read(File(context.filesDir, portrait.path.removePrefix("local:")))?.toList())
    }

    @Test
    fun worldviewImportRunsOnceForTheSamePacks() = runBlocking {
        val importer = WorldviewImporter(context, hub, io)
        importer.importIfNeeded()
        assertEquals(ImportState.Done, importer.state.value)
        val dao = hub.require().operatorDao()
        // Maps each entityId to its updatedAt. A second import that rewrote any row would change a
        // timestamp and fail the equality check below.
        val first = dao.allOnce().associate { it.entityId to it.updatedAt }
        assertEquals(6, first.size) // five operators and the Doctor record
        // 第二次运行：版本与数量一致，什么也不重新导入。
        importer.importIfNeeded()
        assertEquals(first, dao.allOnce().associate { it.entityId to it.updatedAt })
    }
}
