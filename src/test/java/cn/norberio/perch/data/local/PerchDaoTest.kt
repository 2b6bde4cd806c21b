/*
 * Runs PerchDatabase's DAOs against an in-memory database that each test builds as a field and
 * closes afterwards. The cases cover soft deletion and restore of messages found through their
 * conversation's operator, inserting memories without ids and trimming them to a count, and
 * rewriting portrait order from a list of ids.
 */
package cn.norberio.perch.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the repositories rely on from the hand-written DAO implementations. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PerchDaoTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with an empty
     * database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), PerchDatabase::class.java).build()

    @After
    fun tearDown() = db.close()

    private fun message(id: String, role: String, at: Long) =
        MessageEntity(id, "c1", role, "正文 $id", at, MessageStatus.COMPLETE)

    @Test
    fun softDeletedMessagesAreListedPerOperatorAndRestored() = runBlocking {
        db.conversationDao().upsert(ConversationEntity("c1", null, 1L, 1L, operatorId = "amiya"))
        db.messageDao().insertAll(listOf(message("m1", "user", 2L), message("m2", "assistant", 3L)))

        db.messageDao().markDeleted("m2")
        assertEquals(listOf("m2"), db.messageDao().deletedForOperator("amiya").map { it.id })
        // m1 is the only user message after time 0, so the count is 1.
        assertEquals(1, db.messageDao().countUserRoundsAfter("amiya", 0L))

        db.messageDao().restore(listOf("m2"))
        assertTrue(db.messageDao().deletedForOperator("amiya").isEmpty())

        // Clearing by operator removes every message of c1, including the restored m2.
        db.messageDao().clearForOperator("amiya")
        assertTrue(db.messageDao().listByConversation("c1").isEmpty())
    }

    @Test
    fun newMemoriesGetTheirOwnIdsAndTrimKeepsTheNewest() = runBlocking {
        val dao = db.memoryDao()
        // Neither memory sets an id. The count of 2 shows that the second insert did not overwrite
        // the first.
        dao.insert(MemoryEntity(characterId = "amiya", memoryType = MemoryType.SHORT, content = "旧", timestamp = 1L))
        dao.insert(MemoryEntity(characterId = "amiya", memoryType = MemoryType.SHORT, content = "新", timestamp = 2L))
        assertEquals(2, dao.countByType("amiya", MemoryType.SHORT))

        // Trimming to 1 keeps the row with the larger timestamp, 2, whose content is 新.
        dao.trimTo("amiya", MemoryType.SHORT, 1)
        assertEquals(listOf("新"), dao.listAll("amiya").map { it.content })
    }

    @Test
    fun portraitReorderWritesTheGivenOrder() = runBlocking {
        val dao = db.operatorPortraitDao()
        // The initial order is a then b, set by the index i. reorder must reverse it.
        listOf("a", "b").forEachIndexed { i, id ->
            dao.upsert(OperatorPortraitEntity(id, "amiya", id, "local:$id", "", "upload", i.toLong(), i))
        }
        dao.reorder(listOf("b", "a"))
        assertEquals(listOf("b", "a"), dao.listByCharacter("amiya").map { it.id })
    }
}
