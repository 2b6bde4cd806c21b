/*
 * Runs persona maintenance (switching, creating or deleting a persona, and deleting a custom
 * operator) one at a time, while chat generation and memory work are stopped. Each public entry
 * point passes a suspend block to request, which launches it on the app scope. runExclusive takes
 * the mutex, blocks and stops generation, cancels memory work, waits for the UI to report
 * disposal, and then runs the block. Exceptions other than cancellation end up as a message in
 * lastError. The finally step always leaves an open hub, bumps its epoch and unblocks generation.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.CustomOperatorRepository
import cn.norberio.perch.data.CustomOperatorSync
import cn.norberio.perch.data.Persona
import cn.norberio.perch.data.PersonaIdCheck
import cn.norberio.perch.data.PersonaStorage
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.data.ProviderRepository
import cn.norberio.perch.data.WorldviewImporter
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.SharedDatabase

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersonaMaintenanceCoordinator(
    private val appScope: CoroutineScope,
    private val hub: DatabaseHub,
    private val shared: SharedDatabase,
    private val generationManager: ChatGenerationManager,
    private val memoryCoordinator: MemoryCoordinator,
    private val providerRepository: ProviderRepository,
    private val worldviewImporter: WorldviewImporter,
    private val customOperatorRepository: CustomOperatorRepository,
    private val customOperatorSync: CustomOperatorSync,
    private val personaStorage: PersonaStorage,
) {
    private val mutex = Mutex()
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError = _lastError.asStateFlow()
    /**
     * Replaced with a fresh deferred at the start of each run, so onUiDisposed only counts for a
     * run if it is called after that run has started.
     */
    private var disposal = CompletableDeferred<Unit>()

    fun onUiDisposed() {
        if (!disposal.isCompleted) disposal.complete(Unit)
    }

    fun dismissError() {
        _lastError.value = null
    }

    fun switchTo(target: Persona) {
        // Switching to the persona that is already active starts no run at all.
        if (target.id == PersonaStore.active.value.id) return
        request { switchInternal(target) }
    }

    fun createPersona(id: String, name: String) = request { createInternal(id, name) }

    /**
     * Rename skips request, so it takes effect at once, even while a run is busy.
     */
    fun renamePersona(id: String, name: String) {
        PersonaStore.rename(id, name)
    }

    fun deletePersona(id: String) = request { deletePersonaInternal(id) }

    fun deleteCustomOperator(id: String) =
        request { customOperatorRepository.deleteEverywhere(id) }

    private fun request(block: suspend () -> Unit) {
        appScope.launch {
            // Requests are dropped while a run is busy; two launches that both read false still
            // run one after the other, because of the mutex.
            if (_busy.value) return@launch
            runExclusive(block)
        }
    }

    private suspend fun runExclusive(block: suspend () -> Unit) {
        mutex.withLock {
            disposal = CompletableDeferred()
            _busy.value = true
            _lastError.value = null
            generationManager.setBlocked(true)
            try {
                // Generation is blocked first, so nothing new can start while the running work is
                // being stopped.
                generationManager.stopAllAndAwait()
                memoryCoordinator.cancelAllAndAwait()
                // Wait until the UI reports it has been disposed.
                withTimeoutOrNull(DISPOSAL_TIMEOUT_MS) { disposal.await() }
                    ?: error("界面尚未完成卸载，已中止本次操作，请重试。")
                // If the UI has not signalled within DISPOSAL_TIMEOUT_MS, the error above is
                // caught below and this block never runs.
                block()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation still propagates; the finally step runs anyway.
                throw e
            } catch (e: Exception) {
                // A message passed to error() is shown as written; an exception with a null
                // message shows the generic text.
                _lastError.value = e.message ?: "操作失败，请重试。"
            } finally {
                // If the block left the hub closed, it is reopened on whichever persona is active
                // at that point.
                if (!hub.isOpen()) hub.openNow(PersonaStore.active.value)
                hub.bumpEpoch()
                generationManager.setBlocked(false)
                _busy.value = false
            }
        }
    }

    private suspend fun switchInternal(target: Persona) {
        // The hub opens on the target before the store marks it active, so if openNow throws, the
        // active persona stays unchanged.
        hub.openNow(target)
        PersonaStore.setActive(target.id)
        providerRepository.refreshRuntime()
        ChatLogStore.clear()
        worldviewImporter.reset()
        worldviewImporter.importIfNeeded()
        customOperatorSync.syncInto(hub.require())
    }

    private suspend fun createInternal(id: String, name: String) {
        // The new id must not clash with any built-in operator id from the active database or any
        // custom operator id from the shared one.
        val builtinIds = hub.require().operatorDao().builtinIds()
        val customIds = shared.customOperatorDao().allOnce().map { it.entityId }
        when (val check = PersonaStore.validateId(id, builtinIds + customIds)) {
            is PersonaIdCheck.Ok -> Unit
            PersonaIdCheck.Empty -> error("请填写人格 ID。")
            PersonaIdCheck.BadFormat -> error("人格 ID 只能使用小写字母、数字、下划线或连字符，且以字母开头（2–32 字符）。")
            PersonaIdCheck.Reserved -> error("人格 ID「doctor」为默认人格保留，不能使用。")
            is PersonaIdCheck.Duplicated -> error(check.message)
        }
        val persona = PersonaStore.add(id, name)
        personaStorage.ensureDirs(persona)
        hub.openNow(persona)
        // Importing and syncing run on the new persona's hub before it becomes active.
        try {
            worldviewImporter.reset()
            worldviewImporter.importIfNeeded()
            customOperatorSync.syncInto(hub.require())
        } catch (e: Throwable) {
            // The new persona never became active, so the hub goes back to the active persona.
            hub.openNow(PersonaStore.active.value)
            throw e
        }
        // The new persona becomes active only after import and sync have succeeded.
        PersonaStore.setActive(persona.id)
        providerRepository.refreshRuntime()
        ChatLogStore.clear()
    }

    private suspend fun deletePersonaInternal(id: String) {
        // An unknown id returns quietly and sets no error.
        val persona = PersonaStore.all.value.firstOrNull { it.id == id } ?: return
        if (persona.id == "doctor") error("默认人格不可删除。")
        if (persona.id == PersonaStore.active.value.id) error("当前人格不可删除，请先切换到其他人格。")
        if (PersonaStore.all.value.size <= 1) error("至少需要保留一个博士人格。")
        // Storage is purged before the store entry is removed, and the hub is then reopened on the
        // active persona.
        personaStorage.purge(persona)
        PersonaStore.remove(id)
        hub.openNow(PersonaStore.active.value)
        providerRepository.refreshRuntime()
        customOperatorSync.syncInto(hub.require())
    }

    private companion object {
        /**
         * 10 seconds.
         */
        const val DISPOSAL_TIMEOUT_MS = 10_000L
    }
}
