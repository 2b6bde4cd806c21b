/*
 * Declares one Koin module that wires the app's database, network, reply and repository
 * singletons, plus a helper that builds the shared Room database. The two databases are created
 * outside and passed in, so they must exist before the module is built. Every other object is
 * created lazily on first request, and its constructor arguments are resolved by type at that
 * moment. Work that touches storage or the network takes Dispatchers.IO, which is looked up by the
 * "io" qualifier.
 */
package cn.norberio.perch.di

import cn.norberio.perch.data.BackupService
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.CustomOperatorFiles
import cn.norberio.perch.data.CustomOperatorRepository
import cn.norberio.perch.data.CustomOperatorSync
import cn.norberio.perch.data.DictionaryRepository
import cn.norberio.perch.data.DocRepository
import cn.norberio.perch.data.ImageStorage
import cn.norberio.perch.data.LoreRepository
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.PendingMessageRepository
import cn.norberio.perch.data.PersonaStorage
import cn.norberio.perch.data.PinyinIndex
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.data.SearchRepository
import cn.norberio.perch.data.SharedDataMigrator
import cn.norberio.perch.data.StatsRepository
import cn.norberio.perch.data.WorldviewImporter
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.network.AnthropicChatClient
import cn.norberio.perch.network.ChatClient
import cn.norberio.perch.network.ModelCatalogClient
import cn.norberio.perch.network.OpenAiCompatibleChatClient
import cn.norberio.perch.network.RoutingChatClient
import cn.norberio.perch.network.UpdateClient
import cn.norberio.perch.orchestration.ChatGenerationManager
import cn.norberio.perch.orchestration.MemoryCoordinator
import cn.norberio.perch.orchestration.MockReplySource
import cn.norberio.perch.orchestration.NoticeCenter
import cn.norberio.perch.orchestration.OpenAiReplySource
import cn.norberio.perch.orchestration.PersonaMaintenanceCoordinator
import cn.norberio.perch.orchestration.ReplyRouter
import cn.norberio.perch.orchestration.UiSoundPlayer
import cn.norberio.perch.orchestration.UpdateCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Qualifier for the IO-appropriate coroutine dispatcher. */
val IoDispatcher: StringQualifier = named("io")

/**
 * Hand-wired Koin graph. [hub] and [shared] are registered as the
 * instances passed in.
 */
fun appModule(hub: DatabaseHub, shared: SharedDatabase) = module {
    // These lambdas return the captured instances, so Koin never builds or rebuilds either
    // database; buildSharedDatabase below is one way to make the shared one first.
    single { hub }
    single { shared }
    single { PersonaStorage(androidContext()) }

    // Registered only under the IoDispatcher qualifier, so each consumer below names that
    // qualifier explicitly instead of relying on type lookup alone.
    single<CoroutineDispatcher>(IoDispatcher) { Dispatchers.IO }
    // App-wide scope with a supervisor job on the default dispatcher.
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    // Each unqualified get() resolves by the constructor parameter's type, so exactly one binding
    // of that type must be resolvable when this single is first requested.
    single { SharedDataMigrator(get(), get<CoroutineDispatcher>(IoDispatcher)) }

    // The two concrete clients are built inline rather than registered, so anything asking for
    // ChatClient receives the router, and neither wrapped client can be fetched from the graph on
    // its own.
    single<ChatClient> { RoutingChatClient(OpenAiCompatibleChatClient(), AnthropicChatClient()) }
    single { ModelCatalogClient() }
    single { UpdateClient() }
    // This scope is separate from the app-wide Default scope above and runs on the main
    // dispatcher; its SupervisorJob keeps one failed child from cancelling the others.
    single { UpdateCoordinator(androidContext(), get(), CoroutineScope(SupervisorJob() + Dispatchers.Main)) }

    single { OpenAiReplySource(get()) }
    single { MockReplySource() }
    // Both arguments are matched by the parameter types of ReplyRouter's constructor, so adding a
    // second binding of either type would make the lookup ambiguous.
    single { ReplyRouter(get(), get()) }
    single { NoticeCenter(get(), get()) }
    single { UiSoundPlayer(androidContext()) }

    single { ImageStorage(androidContext(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { CustomOperatorFiles(androidContext(), get<CoroutineDispatcher>(IoDispatcher), get()) }
    single { CustomOperatorSync(get(), get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { CustomOperatorRepository(get(), get(), get(), get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { PinyinIndex(androidContext().assets) }
    single { OperatorRepository(get(), get(), get(), get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { ConversationRepository(get(), get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { LoreRepository(get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { StatsRepository(get(), get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { PendingMessageRepository(get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { MemoryRepository(get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { MemoryCoordinator(get(), get(), get(), get(), get<CoroutineDispatcher>(IoDispatcher), get(), get()) }
    single { ProviderRepository(get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { SearchRepository(get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { DictionaryRepository(androidContext(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { DocRepository(androidContext(), get<CoroutineDispatcher>(IoDispatcher)) }
    // Nine dependencies are resolved when the first request arrives, not when the module loads, so
    // a missing binding fails only at that point.
    single { BackupService(androidContext(), get(), get(), get(), get(), get(), get(), get(), get<CoroutineDispatcher>(IoDispatcher)) }
    single { ChatGenerationManager(get(), get(), get(), get(), get(), get(), get()) }

    single { WorldviewImporter(androidContext(), get(), get<CoroutineDispatcher>(IoDispatcher)) }
    // All ten arguments are unqualified lookups, so their types alone decide which singletons are
    // injected.
    single { PersonaMaintenanceCoordinator(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
}

/** Builds the shared data database with its migrations. */
fun buildSharedDatabase(context: android.content.Context, name: String): SharedDatabase =
    androidx.room.Room.databaseBuilder(context, SharedDatabase::class.java, name)
        .addMigrations(*SharedDatabase.MIGRATIONS)
        .build()
