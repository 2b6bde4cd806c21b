/*
 * Drives Settings from the app's start through MainActivity. The first test flips the theme, the
 * icon style and four toggles, then reads SettingsStore and the launcher alias state. The second
 * adds a provider through the UI next to one seeded through ProviderRepository, reorders them,
 * checks that the stored key is encrypted and deletes the new one. Results are read from the
 * repository list, the database row and RuntimeConfig.providers. tearDown empties RuntimeConfig
 * and stops Koin so neither carries over.
 */
package cn.norberio.perch.ui.settings

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.norberio.perch.MainActivity
import cn.norberio.perch.data.ProviderInput
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.ThemeMode
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.security.RuntimeConfig
import cn.norberio.perch.stubs.AndroidKeyStoreStandIn
import cn.norberio.perch.stubs.Stubs
import cn.norberio.perch.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings and providers from the app's start: Stats → 设置 → toggles, and 模型服务商 → add, reorder, delete. */
@RunWith(RobolectricTestRunner::class)
class SettingsProvidersTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        RuntimeConfig.replaceAll(emptyList())
        stopKoin()
    }

    /**
     * Waits up to 15 seconds for any node with exactly this text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitForText(text)
        val node = compose.onNodeWithText(text)
        // Dialog buttons have no scrollable parent; everything else may sit below the fold.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun openSettings() {
        compose.onNodeWithTag("tab_${Routes.STATS}").performClick()
        tap("设置")
        waitForText("SETTINGS")
    }

    @Test
    fun themeIconSoundAndTogglesPersist() {
        openSettings()
        // Each tap flips one setting. The expected list below therefore means the first three
        // toggles started off and 词典检索增强 started on.
        tap("深色")
        tap("线条")
        tap("界面音效")
        tap("显示思考过程")
        tap("附加场景")
        tap("词典检索增强")
        // Lets the last clicks reach the stores before they are read.
        compose.waitForIdle()
        assertEquals(ThemeMode.DARK to "line", SettingsStore.theme.value to SettingsStore.iconStyle.value)
        assertEquals(
            listOf(true, true, true, false),
            listOf(SettingsStore.soundEnabled, SettingsStore.showReasoning, SettingsStore.extraScene, SettingsStore.dictRetrieval)
                .map { it.value },
        )
        // Choosing the line icon style enables this activity alias through the package manager.
        val line = ComponentName(compose.activity, "cn.norberio.perch.LineIconAlias")
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            compose.activity.packageManager.getComponentEnabledSetting(line),
        )
    }

    @Test
    fun providerAddedAgainstTheStandInIsEncryptedReorderedAndDeleted() {
        // Installed before any key is encrypted, both the seeded one and the one entered in the
        // UI.
        AndroidKeyStoreStandIn.install()
        val base = Stubs.start().openAi
        val koin = GlobalContext.get()
        val repo = koin.get<ProviderRepository>()
        runBlocking {
            // Seeds 预置 with key sk-first, so the list already has a row and the new provider lands
            // second.
            repo.add(ProviderInput("预置", "custom_openai", "OPENAI", base, "stand-in-chat", false, "", 0, 0), "sk-first")
        }
        openSettings()
        tap("模型服务商")
        tap("添加")

        tap("DeepSeek")
        tap("自定义（OpenAI 协议）")
        // After the custom OpenAI vendor is picked, field 1 takes the base URL and field 3 the
        // key, following the form's order.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[1].performTextInput(base)
        fields[3].performTextInput("sk-ui-key")
        // Fetching models from base fills the picker, and its label 选择模型（2） shows that two models
        // came back.
        tap("刷新")
        tap("选择模型（2）")
        tap("stand-in-reasoner")
        // Thinking on, with a level from the vendor's list.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performScrollTo().performClick()
        // 不设置 is the level shown before a choice; tapping it opens the list, where medium is
        // chosen.
        tap("不设置")
        tap("medium")
        tap("保存")

        // Back on the list: the new provider is second; moving the first one down swaps them.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("下移").fetchSemanticsNodes().size == 2 }
        // Moving the first row down puts the new provider first; the repository poll below waits
        // for that order to be stored.
        compose.onAllNodesWithText("下移")[0].performClick()
        compose.waitUntil(20_000) { runBlocking { repo.listAll().first().model == "stand-in-reasoner" } }
        val added = runBlocking { repo.listAll().first() }
        val row = runBlocking { koin.get<SharedDatabase>().providerConfigDao().byId(added.id)!! }
        // The stored cipher must not contain the plain key, yet decryptKey must still return it.
        assertFalse(row.keyCipher!!.contains("sk-ui-key"))
        assertEquals("sk-ui-key", runBlocking { repo.decryptKey(added.id) })
        // thinkingEnabled is stored as 1, next to the chosen level.
        assertEquals(1 to "medium", row.thinkingEnabled to row.thinkingLevel)

        // Opens the new provider's editor by its model name, then deletes it; the second 删除
        // confirms.
        tap("stand-in-reasoner")
        tap("删除此服务商")
        tap("删除")
        // Polls RuntimeConfig for up to 10 seconds, idling the main looper, until one provider is
        // left.
        val end = System.currentTimeMillis() + 10_000
        while (RuntimeConfig.providers.value.size != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Both the repository and RuntimeConfig end with only the seeded 预置.
        assertEquals(listOf("预置"), runBlocking { repo.listAll() }.map { it.shownName })
        assertEquals(listOf("预置"), RuntimeConfig.providers.value.map { it.shownName })
    }
}
