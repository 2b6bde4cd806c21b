/*
 * Tests ProviderEditorViewModel without UI, on an in-memory SharedDatabase with a real
 * ProviderRepository. An editor for the id new keeps unsaved input as a draft that any later
 * editor for new starts from. Saving clears that draft. Reopening the saved provider by its id
 * shows an empty key field with hasSavedKey set. RuntimeConfig is emptied after each test because
 * the save adds to it.
 */
package cn.norberio.perch.ui.settings

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.network.AnthropicChatClient
import cn.norberio.perch.network.ModelCatalogClient
import cn.norberio.perch.network.OpenAiCompatibleChatClient
import cn.norberio.perch.network.ProviderCatalog
import cn.norberio.perch.network.RoutingChatClient
import cn.norberio.perch.security.RuntimeConfig
import cn.norberio.perch.stubs.AndroidKeyStoreStandIn
import cn.norberio.perch.stubs.Stubs
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProviderEditorViewModelTest {
    private lateinit var db: SharedDatabase
    private lateinit var repo: ProviderRepository

    @Before
    fun setUp() {
        // Installed before the database and repository exist, so the saved key can be encrypted.
        AndroidKeyStoreStandIn.install()
        // allowMainThreadQueries lets Room calls run on the test thread.
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SharedDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        // Uses the IO dispatcher, so repository work leaves the main looper and comes back to it;
        // that is why waitFor idles the looper.
        repo = ProviderRepository(db, Dispatchers.IO)
    }

    @After
    fun tearDown() {
        db.close()
        RuntimeConfig.replaceAll(emptyList())
    }

    private fun editor(id: String) = ProviderEditorViewModel(
        id, repo, RoutingChatClient(OpenAiCompatibleChatClient(), AnthropicChatClient()), ModelCatalogClient(),
    )

    /** Runs the main looper until [done] holds (view model work hops between Main and IO). */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 15 seconds, with check failing as timed out. Each round drains the main
        // looper, then sleeps 10 ms.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Fetching models, the encrypted key and delete are SettingsProvidersTest's path; here the draft and the saved key. */
    @Test
    fun unsavedInputSurvivesLeavingUntilSavedAndTheSavedKeyIsNotShownAgain() {
        // Stubs.start() returns endpoints; openAi is the base URL typed into the editor.
        val base = Stubs.start().openAi
        val vm = editor("new")
        vm.onVendorChange(ProviderCatalog.CUSTOM_OPENAI)
        vm.onBaseUrlChange(base)
        vm.onApiKeyChange("sk-stand-in")
        vm.onModelChange("stand-in-chat")
        // Unsaved input survives leaving the screen: a second editor for "new" starts from the draft.
        assertEquals(base, editor("new").state.value.baseUrl)

        vm.onSave()
        waitFor { vm.state.value.finished }
        // A new editor for new no longer starts from base, showing the draft was cleared.
        assertTrue(editor("new").state.value.baseUrl != base)

        // Reopened: the key is not shown, only that one is saved.
        val again = editor(RuntimeConfig.usable.single().id)
        waitFor { !again.state.value.loading }
        // Compares both values as one pair: the key input is empty and hasSavedKey is true.
        assertEquals("" to true, again.state.value.apiKeyInput to again.state.value.hasSavedKey)
    }
}
