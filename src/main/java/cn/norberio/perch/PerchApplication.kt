/*
 * Bootstraps the process before any activity starts. It initialises the preference and persona
 * stores and Coil's image loader, opens the active persona's private database, builds the shared
 * database, creates the persona's directories, and starts Koin with modules built from those
 * databases. Two coroutines on the Koin-provided CoroutineScope then run off the UI thread. One
 * requests notices once. The other runs an ordered chain of migrations and warm-ups, where a
 * failure at any step skips every later step.
 */
package cn.norberio.perch

import android.app.Application
import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.CustomOperatorSync
import cn.norberio.perch.data.DictionaryRepository
import cn.norberio.perch.data.PersonaStorage
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.SharedDataMigrator
import cn.norberio.perch.data.WorldviewImporter
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.di.appModule
import cn.norberio.perch.di.buildSharedDatabase
import cn.norberio.perch.di.viewModelModule
import cn.norberio.perch.orchestration.NoticeCenter
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path.Companion.toOkioPath
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class PerchApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // 先初始化偏好层与人格存储。
        SettingsStore.init(this)
        // Must come before PersonaStore.active.value is read below, since that value picks which
        // database and directories are prepared.
        PersonaStore.init(this)

        // Done before Koin starts and before any activity exists, so the first image request
        // already gets the disk-cached loader.
        configureImageLoader()

        // 当前活动人格。
        val persona = PersonaStore.active.value

        // 打开活动人格的私聊库，并构建共享库。
        val hub = DatabaseHub(this).also { it.openNow(persona) }
        val shared = buildSharedDatabase(this, "perch_shared.db")

        // 确保活动人格的目录存在。
        PersonaStorage(this).ensureDirs(persona)

        // The hub and shared database are built before startKoin because appModule takes them as
        // arguments rather than creating them. The hub is opened eagerly for the active persona,
        // so hub.require() in the startup chain has a database to hand back.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@PerchApplication)
            modules(appModule(hub, shared), viewModelModule)
        }

        // Only valid after startKoin. The application class resolves dependencies from the root
        // scope by hand.
        val koin = GlobalContext.get()
        // Launched separately from the startup chain below, so neither coroutine waits for the
        // other.
        koin.scopeRegistry.rootScope.get<CoroutineScope>().launch {
            koin.scopeRegistry.rootScope.get<NoticeCenter>().requestOnce()
        }

        // 启动初始化在后台协程执行，避免阻塞 UI 线程。
        koin.scopeRegistry.rootScope.get<CoroutineScope>().launch {
            try {
                // This runs first in the chain. Every later step shares this try, so an exception
                // here also skips the provider, operator, split, worldview and dictionary steps.
                koin.scopeRegistry.rootScope.get<SharedDataMigrator>().migrate(hub.require())

                // 先迁移旧版配置再 refreshRuntime。
                koin.scopeRegistry.rootScope.get<ProviderRepository>().apply {
                    migrateLegacy(SettingsStore.baseUrl(), SettingsStore.model())
                    refreshRuntime()
                }
                // 将自定义干员同步进活动人格库。
                koin.scopeRegistry.rootScope.get<CustomOperatorSync>()
                    .syncInto(hub.require())
                // 拆分历史中的多段消息，返回新增的气泡数。
                val convRepo = koin.scopeRegistry.rootScope.get<ConversationRepository>()
                val splitCount = convRepo.splitLegacyMultiParagraphMessages()
                // A zero count writes no log entry. A count of 3 appends one PROCESS entry
                // reporting three new bubbles.
                if (splitCount > 0) {
                    ChatLogStore.append(
                        ChatLogStore.Kind.PROCESS,
                        "历史消息拆分：新增 $splitCount 条气泡记录",
                    )
                }
                // 按需导入世界观。
                koin.scopeRegistry.rootScope.get<WorldviewImporter>().importIfNeeded()
                // 预热词库。
                koin.scopeRegistry.rootScope.get<DictionaryRepository>().warmUp()
            } catch (e: Exception) {
                // 失败只记录异常类名。
                ChatLogStore.append(
                    ChatLogStore.Kind.ERROR,
                    "启动初始化失败：${e::class.simpleName}",
                )
            }
        }
    }

    /**
     * 通过 `setSafe` 配置 Coil 的默认单例 ImageLoader，并为其设置磁盘图片缓存。
     */
    private fun configureImageLoader() {
        SingletonImageLoader.setSafe { context ->
            ImageLoader.Builder(context)
                .diskCache {
                    // Lives in cacheDir/image_cache with a cap of 256 × 1024 × 1024 = 268,435,456
                    // bytes.
                    DiskCache.Builder()
                        .directory(context.cacheDir.resolve("image_cache").toOkioPath())
                        // 256MB 上限。
                        .maxSizeBytes(256L * 1024 * 1024)
                        .build()
                }
                .build()
        }
    }
}
