/*
 * Tests search at two levels without MainActivity, using a plain Application and a DatabaseHub
 * opened on a newly named database file. A global SearchViewModel searches 龙门; it must find
 * operator op1 and record the query in SettingsStore history. A scoped view model for op1 searches
 * on its own. SearchScreen is then hosted with callbacks that append strings to a list, and a
 * mutableStateOf flag switches it from global to scoped state mid-test. View model work is driven
 * by idling the main looper by hand.
 */
package cn.norberio.perch.ui.search

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.Persona
import cn.norberio.perch.data.SearchRepository
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.ThemeMode
import cn.norberio.perch.data.local.ConversationEntity
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MessageEntity
import cn.norberio.perch.data.local.OperatorEntity
import cn.norberio.perch.ui.theme.PerchTheme
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 搜索：全局搜到干员与聊天分组并记入历史，分组进入干员内搜索；干员内排序可翻转，消息命中打开会话。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    /** The compose rule hosts content in ComponentActivity, which the app manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // outerRule runs this before the compose rule's statement, so the activity is
                // registered by the time the rule launches it.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * A random file name gives each run a database of its own.
     */
    private val hub = DatabaseHub(app).apply { openNow(Persona("s", "搜索", "search-${UUID.randomUUID()}.db", 0L, 0)) }
    private val repository = SearchRepository(hub, Dispatchers.IO)

    @After
    fun tearDown() = hub.close()

    /**
     * Seeds one operator, op1, and one conversation, c1, with two messages that both contain 龙门:
     * m1 from the user at 1000 ms and m2 from the assistant at 2000 ms. Newest-first order puts m2
     * before m1.
     */
    private fun seed() = runBlocking {
        val db = hub.require()
        db.operatorDao().upsert(
            OperatorEntity("op1", "陈", "Ch'en", "龙", "近卫", "领主", "龙门", null, "[]", "{}", false, 0L),
        )
        db.conversationDao().upsert(ConversationEntity("c1", null, 0L, 0L, operatorId = "op1", title = "陈"))
        db.messageDao().upsert(MessageEntity("m1", "c1", "user", "龙门近卫局今天很忙", 1_000L, "complete"))
        db.messageDao().upsert(MessageEntity("m2", "c1", "assistant", "龙门的治安由我负责", 2_000L, "complete"))
    }

    /** View models resume on the main looper, which Robolectric runs only when idled. */
    private fun idleUntil(condition: () -> Boolean) {
        // Polls for up to 10 seconds, sleeping 20 ms and then draining the main looper each round.
        // The final assert fails with a message if the condition never held.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("condition not reached", condition())
    }

    @Test
    fun globalSearchOpensOperatorSearchWhoseHitsSortAndOpenTheChat() {
        // SettingsStore is set up before any view model writes search history.
        SettingsStore.init(app)
        seed()
        // A null operator id makes the search global, starting with an empty query.
        val global = SearchViewModel(null, "", repository)
        global.onQueryChange("龙门")
        global.onSearch()
        idleUntil { global.state.value.hasSearched }
        assertEquals(listOf("op1"), global.state.value.globalOperators.map { it.id })
        // History is kept under the key global, and its first entry is the query just searched.
        assertEquals("龙门", SettingsStore.searchHistory("global").first())

        // Given op1 and 龙门, it searches on creation without onSearch, which is why only
        // hasSearched is awaited.
        val scoped = SearchViewModel("op1", "龙门", repository)
        idleUntil { scoped.state.value.hasSearched }
        val opened = mutableListOf<String>()
        var showScoped by mutableStateOf(false)
        compose.setContent {
            // Collects the state of whichever view model showScoped selects; flipping the flag
            // recomposes onto the other.
            val state by (if (showScoped) scoped else global).state.collectAsState()
            PerchTheme(ThemeMode.LIGHT) {
                SearchScreen(
                    state = state, onBack = {}, onQueryChange = {}, onSearch = {}, onClear = {}, onApplyHistory = {},
                    onDeleteHistory = {}, onToggleSort = scoped::onToggleSort, onDismissNotice = {},
                    onOpenOperator = { opened += "profile:$it" },
                    onSearchOperator = { id, query -> opened += "search:$id:$query" },
                    onOpenMessage = { conversationId, messageId -> opened += "chat:$conversationId:$messageId" },
                )
            }
        }
        // The group label with 2 条 counts both seeded messages. Clicking it records search:op1:龙门,
        // and the flag then shows the scoped results, as navigation would.
        compose.onNodeWithText("2 条", substring = true).performClick()
        showScoped = true
        compose.waitForIdle()
        // The sort button is labeled with the current order. onToggleSort flips newestFirst, so
        // the label becomes 最早在前.
        compose.onNodeWithText("最新在前").performClick()
        idleUntil { !scoped.state.value.newestFirst }
        compose.onNodeWithText("最早在前").assertExists()
        // Clicking m1's text records its conversation and message ids.
        compose.onNodeWithText("龙门近卫局今天很忙").performClick()
        // The list also proves that onOpenOperator never fired.
        assertEquals(listOf("search:op1:龙门", "chat:c1:m1"), opened)
    }
}
