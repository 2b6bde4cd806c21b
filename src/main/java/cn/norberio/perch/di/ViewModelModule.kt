/*
 * Registers with Koin how each screen's view model is built, so a screen can request one and have
 * its repositories, clients and coordinators filled in by get() from definitions registered in
 * other modules. Definitions that take arguments destructure the parameters the caller supplies,
 * in order, as strings, so the caller must pass the same count and order. Several definitions turn
 * a blank string into null before the constructor sees it, which lets a caller always pass a
 * string even when it has nothing to supply. Constructor arguments are named, so their order here
 * need not match the constructor's.
 */
package cn.norberio.perch.di

import cn.norberio.perch.data.BackupService
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.CustomOperatorRepository
import cn.norberio.perch.data.DictionaryRepository
import cn.norberio.perch.data.DocRepository
import cn.norberio.perch.data.LoreRepository
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.PendingMessageRepository
import cn.norberio.perch.data.PinyinIndex
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.data.SearchRepository
import cn.norberio.perch.data.StatsRepository
import cn.norberio.perch.data.WorldviewImporter
import cn.norberio.perch.network.ChatClient
import cn.norberio.perch.network.ModelCatalogClient
import cn.norberio.perch.orchestration.ChatGenerationManager
import cn.norberio.perch.orchestration.MemoryCoordinator
import cn.norberio.perch.orchestration.PersonaMaintenanceCoordinator
import cn.norberio.perch.orchestration.UiSoundPlayer
import cn.norberio.perch.orchestration.UpdateCoordinator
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

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Must be loaded into Koin together with the modules that provide every type fetched by get();
 * Koin resolves these lazily, so a missing provider only shows up when that view model is first
 * requested.
 */
val viewModelModule = module {
    viewModel {
        OperatorListViewModel(
            operatorRepository = get(),
            importer = get(),
            pinyinIndex = get()
        )
    }

    viewModel {
        ConversationListViewModel(
            conversationRepository = get()
        )
    }

    // Blank optional ids are passed as empty strings and mapped to null
    viewModel { (conversationId: String, messageId: String) ->
        ChatViewModel(
            conversationId = conversationId,
            initialMessageId = messageId.takeIf { it.isNotBlank() },
            conversationRepository = get(),
            operatorRepository = get(),
            loreRepository = get(),
            memoryRepository = get(),
            pendingMessageRepository = get(),
            dictionaryRepository = get(),
            generationManager = get()
        )
    }

    // The first parameter becomes the search scope: a blank value gives a null scopeOperatorId,
    // while the query is passed on unchanged, even when it is empty.
    viewModel { (kind: String, query: String) ->
        SearchViewModel(
            scopeOperatorId = kind.takeIf { it.isNotBlank() },
            initialQuery = query,
            searchRepository = get()
        )
    }

    viewModel { (docId: String) ->
        DocumentViewModel(
            docId = docId,
            docRepository = get()
        )
    }

    // The id is handed over as given; unlike the chat and editor definitions, a blank string is
    // not turned into null here, and the same holds for the document, memory settings, trust
    // history and deleted messages definitions.
    viewModel { (operatorId: String) ->
        OperatorProfileViewModel(
            operatorId = operatorId,
            operatorRepository = get(),
            loreRepository = get(),
            conversationRepository = get(),
            memoryRepository = get(),
            customOperatorRepository = get(),
            coordinator = get()
        )
    }

    // A blank id becomes null, so the editor receives no operator id; any non-blank value,
    // including one with surrounding spaces, is passed through untrimmed.
    viewModel { (customOperatorId: String) ->
        CustomOperatorEditorViewModel(
            operatorId = customOperatorId.takeIf { it.isNotBlank() },
            repository = get()
        )
    }

    // Same blank-to-null rule as the custom operator editor; the named arguments appear in a
    // different order from the other definitions without changing the call.
    viewModel { (operatorId: String) ->
        WorldBookViewModel(
            loreRepository = get(),
            operatorId = operatorId.takeIf { it.isNotBlank() }
        )
    }

    viewModel { (operatorId: String) ->
        MemorySettingsViewModel(
            operatorId = operatorId,
            memoryRepository = get(),
            memoryCoordinator = get()
        )
    }

    viewModel { (operatorId: String) ->
        TrustHistoryViewModel(
            operatorId = operatorId,
            memoryRepository = get()
        )
    }

    // Two positional parameters: a caller must supply operatorId first and tab second, both as
    // strings, and tab is passed raw with no blank check.
    viewModel { (operatorId: String, tab: String) ->
        MemoryListViewModel(
            operatorId = operatorId,
            tab = tab,
            memoryRepository = get()
        )
    }

    viewModel { (operatorId: String) ->
        DeletedMessagesViewModel(
            operatorId = operatorId,
            conversationRepository = get()
        )
    }

    viewModel {
        BackupExportViewModel(
            backupService = get()
        )
    }

    // StatsViewModel and ChatViewModel both request generationManager; whether they receive the
    // same instance depends on how that type is registered in its own module.
    viewModel {
        StatsViewModel(
            statsRepository = get(),
            operatorRepository = get(),
            coordinator = get(),
            generationManager = get()
        )
    }

    // The context argument is taken from the Koin Android context, so this factory only
    // resolves after androidContext has been set in the Koin setup.
    viewModel {
        SettingsViewModel(
            providerRepository = get(),
            backupService = get(),
            updateCoordinator = get(),
            soundPlayer = get(),
            context = androidContext()
        )
    }

    viewModel {
        ProviderListViewModel(
            providerRepository = get()
        )
    }

    // providerId is passed raw, so an empty or blank string reaches the editor as that string
    // rather than as null.
    viewModel { (providerId: String) ->
        ProviderEditorViewModel(
            providerId = providerId,
            providerRepository = get(),
            chatClient = get(),
            modelCatalogClient = get()
        )
    }
}
