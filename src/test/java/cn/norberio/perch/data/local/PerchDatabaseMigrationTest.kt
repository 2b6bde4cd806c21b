/*
 * Builds old database files by hand with raw SQLite and stamps them as version 1. Each file is
 * then opened through the app's own path, so every migration runs up to the current schema. The
 * persona file is opened by DatabaseHub under a Persona given that file name. The shared file is
 * opened by a Room builder with SharedDatabase.MIGRATIONS. Each test reads the old rows through
 * the current DAOs and then writes to tables that version 1 lacked, so a migration that leaves a
 * table or column missing makes the test fail.
 */
package cn.norberio.perch.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.Persona
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Version-1 database files upgrade through every migration and open with the real DAOs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PerchDatabaseMigrationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * tearDown closes the hub. The shared database in the second test is closed in its own finally
     * block instead.
     */
    private val hub = DatabaseHub(context)

    @After
    fun tearDown() = hub.close()

    /** Writes a file at [name] with [statements] and user_version 1, as the first release left it. */
    private fun writeVersion1(name: String, vararg statements: String) {
        // This is the path the openers look up by name. The parent folder may not exist yet, so it
        // is created before the file is opened.
        val file = context.getDatabasePath(name).apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            statements.forEach { db.execSQL(it) }
            // Room reads this user_version, so stamping 1 makes it run every migration from
            // version 1 upward.
            db.version = 1
        }
    }

    @Test
    fun personaDatabaseFromVersion1MigratesToCurrent() = runBlocking {
        // The version-1 persona schema has no conversation title, operatorId or message isDeleted
        // columns. It is seeded with one conversation and one message.
        writeVersion1(
            "persona_v1.db",
            "CREATE TABLE `conversation` (`id` TEXT NOT NULL, `characterCardId` TEXT, `createdAt` INTEGER NOT NULL, `lastActiveAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `message` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`conversationId`) REFERENCES `conversation`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_message_conversationId` ON `message` (`conversationId`)",
            "CREATE TABLE `character_card` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `personality` TEXT NOT NULL, `scenario` TEXT NOT NULL, `firstMessage` TEXT NOT NULL, `exampleDialogue` TEXT NOT NULL, `ipTag` TEXT, `sourceFormat` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "INSERT INTO `conversation` VALUES ('c1', NULL, 10, 20)",
            "INSERT INTO `message` VALUES ('m1', 'c1', 'user', '你好', 11, 'complete')",
        )
        // The Persona carries the hand-written file name, so the hub opens that file instead of
        // creating a new one.
        hub.openNow(Persona("p1", "测试", "persona_v1.db", 0L, 0))
        val db = hub.require()

        val conversation = db.conversationDao().byId("c1")!!
        // title and operatorId were added later. The old row reads back with an empty title and a
        // null operatorId.
        assertEquals("", conversation.title)
        assertNull(conversation.operatorId)
        val messages = db.messageDao().listByConversation("c1")
        assertEquals(listOf("你好"), messages.map { it.content })
        // The old message reads back as not deleted under the later isDeleted column.
        assertFalse(messages.single().isDeleted)
        // Tables added by later migrations take writes through their DAOs.
        db.operatorPortraitDao().upsert(OperatorPortraitEntity("p", "amiya", "立绘 1", "local:a.webp", "", "upload", 1L, 0))
        // After one portrait at order 0, maxOrder for that character is 0.
        assertEquals(0, db.operatorPortraitDao().maxOrder("amiya"))
        // Version 1 of the persona file had no token_usage table, so this query needs a migration
        // to have created it there.
        assertEquals(0, db.tokenUsageDao().allOnce().size)
    }

    @Test
    fun sharedDatabaseFromVersion1MigratesToCurrent() = runBlocking {
        // The version-1 shared schema already has provider_config, token_usage and
        // custom_operator. The provider row fills only the non-null columns, so its key, display
        // and thinking fields are null.
        writeVersion1(
            "shared_v1.db",
            "CREATE TABLE `provider_config` (`id` TEXT NOT NULL, `baseUrl` TEXT NOT NULL, `model` TEXT NOT NULL, `keyIv` TEXT, `keyCipher` TEXT, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `displayName` TEXT, `vendorId` TEXT, `protocol` TEXT, `thinkingEnabled` INTEGER, `thinkingLevel` TEXT, `thinkingBudget` INTEGER, `maxOutputTokens` INTEGER, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_provider_config_sortOrder` ON `provider_config` (`sortOrder`)",
            "CREATE TABLE `token_usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `purpose` TEXT NOT NULL, `conversationId` TEXT, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `totalTokens` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)",
            "CREATE TABLE `custom_operator` (`entityId` TEXT NOT NULL, `nameCn` TEXT NOT NULL, `packJson` TEXT NOT NULL, `avatarPath` TEXT NOT NULL, `replyCount` INTEGER NOT NULL, `replyCountWeight` REAL NOT NULL, `replyLengthLevel` INTEGER NOT NULL, `replyLengthWeight` REAL NOT NULL, `initialMood` TEXT NOT NULL, `initialStatus` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`entityId`))",
            "INSERT INTO `provider_config` (`id`, `baseUrl`, `model`, `sortOrder`, `createdAt`) VALUES ('v1', 'https://127.0.0.1/v1', 'm', 0, 1)",
        )
        val shared = Room.databaseBuilder(context, SharedDatabase::class.java, "shared_v1.db")
            .addMigrations(*SharedDatabase.MIGRATIONS)
            .build()
        // No tearDown covers this database, so finally closes it even when an assertion fails.
        try {
            assertEquals(listOf("v1"), shared.providerConfigDao().listAll().map { it.id })
            // custom_operator_portrait is absent from version 1, so this write succeeds only if a
            // migration created it.
            shared.customOperatorPortraitDao().upsert(CustomOperatorPortraitEntity("a", "op", "立绘 1", "custom/op/a.webp", "", 1L, 0))
            assertEquals(listOf("a"), shared.customOperatorPortraitDao().listByCharacter("op").map { it.id })
        } finally {
            shared.close()
        }
    }
}
