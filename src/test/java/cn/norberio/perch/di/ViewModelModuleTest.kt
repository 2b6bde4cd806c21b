package cn.norberio.perch.di

import cn.norberio.perch.data.local.MemoryType
import cn.norberio.perch.ui.backup.BackupExportViewModel
import cn.norberio.perch.ui.chat.ChatViewModel
import cn.norberio.perch.ui.conversations.ConversationListViewModel
import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import cn.norberio.perch.ui.docs.DocumentViewModel
import cn.norberio.perch.ui.memory.MemoryListViewModel
import cn.norberio.perch.ui.memory.MemorySettingsViewModel
import cn.norberio.perch.ui.memory.TrustHistoryViewModel
import cn.norberio.perch.ui.operators.OperatorListViewModel
import cn.norberio.perch.ui.profile.DeletedMessagesViewModel
import cn.norberio.perch.ui.profile.OperatorProfileViewModel
import cn.norberio.perch.ui.search.SearchViewModel
import cn.norberio.perch.ui.settings.ProviderEditorViewModel
import cn.norberio.perch.ui.settings.ProviderListViewModel
import cn.norberio.perch.ui.settings.SettingsViewModel
import cn.norberio.perch.ui.stats.StatsViewModel
import cn.norberio.perch.ui.worldbook.WorldBookViewModel
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/** Every viewModelModule factory resolves from PerchApplication's graph with the strings its route passes. */
@RunWith(RobolectricTestRunner::class)
class ViewModelModuleTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun everyFactoryResolvesWithItsRouteParameters() {
        val koin = GlobalContext.get()
        val op = "char_lanxi"
        koin.get<OperatorListViewModel>()
        koin.get<ConversationListViewModel>()
        koin.get<StatsViewModel>()
        koin.get<SettingsViewModel>()
        koin.get<ProviderListViewModel>()
        koin.get<BackupExportViewModel>()
        // Blank optional route arguments arrive as empty strings.
        koin.get<ChatViewModel> { parametersOf("conv-1", "") }
        koin.get<ChatViewModel> { parametersOf("conv-1", "msg-1") }
        koin.get<SearchViewModel> { parametersOf("", "") }
        koin.get<SearchViewModel> { parametersOf(op, "夜班") }
        koin.get<DocumentViewModel> { parametersOf("readme") }
        koin.get<OperatorProfileViewModel> { parametersOf(op) }
        koin.get<CustomOperatorEditorViewModel> { parametersOf("") }
        koin.get<WorldBookViewModel> { parametersOf("") }
        koin.get<MemorySettingsViewModel> { parametersOf(op) }
        koin.get<TrustHistoryViewModel> { parametersOf(op) }
        koin.get<MemoryListViewModel> { parametersOf(op, MemoryType.SHORT) }
        koin.get<DeletedMessagesViewModel> { parametersOf(op) }
        koin.get<ProviderEditorViewModel> { parametersOf("new") }
    }
}
