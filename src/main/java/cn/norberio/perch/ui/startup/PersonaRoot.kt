/*
 * Builds the app root from three objects taken from Koin's root scope: the coordinator's busy
 * flag, the hub's epoch and the notice center's current notice. While busy is true, a blank
 * full-screen surface replaces the UI. Otherwise the startup gate and navigation host run inside a
 * key on the epoch, so each epoch change tears down the whole subtree and builds a new one. When a
 * subtree leaves, its view models are cleared before the coordinator is told. Any pending notice
 * is drawn on top of either branch.
 */
package cn.norberio.perch.ui.startup

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.orchestration.NoticeCenter
import cn.norberio.perch.orchestration.PersonaMaintenanceCoordinator
import cn.norberio.perch.ui.components.NoticeDialog
import cn.norberio.perch.ui.navigation.PerchNavHost

import org.koin.core.context.GlobalContext

/**
 * App-level root: [StartupGate] normally, otherwise a plain overlay while
 * [PersonaMaintenanceCoordinator] is busy. The gate is rebuilt whenever the database epoch changes.
 */
@Composable
fun PersonaRoot() {
    // remember makes these lookups run once per PersonaRoot instance rather than on every
    // recomposition.
    val koin = remember { GlobalContext.get() }
    val coordinator = remember {
        koin.scopeRegistry.rootScope.get<PersonaMaintenanceCoordinator>()
    }
    val hub = remember {
        koin.scopeRegistry.rootScope.get<DatabaseHub>()
    }
    val center = remember {
        koin.scopeRegistry.rootScope.get<NoticeCenter>()
    }
    val busy = coordinator.busy.collectAsStateWithLifecycle()
    val epoch = hub.epoch.collectAsStateWithLifecycle()
    val notice = center.notice.collectAsStateWithLifecycle()
    // Per-instance, default false, never persisted.
    val muteChecked = remember { mutableStateOf(false) }
    if (busy.value) {
        MaintenanceOverlay()
    } else {
        // When the epoch changes, say from 3 to 4, the old group leaves composition and runs its
        // onDispose before a new owner is remembered.
        key(epoch.value) {
            // 每一代界面有自己的 ViewModelStore，卸载时清空：旧页面的 view model 不再读即将关闭的库。
            val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
            // The Unit key runs this once per generation, and onDispose also fires when busy turns
            // true, because the else branch then leaves composition.
            DisposableEffect(Unit) {
                onDispose {
                    owner.viewModelStore.clear()
                    coordinator.onUiDisposed()
                }
            }
            // Screens below that look up LocalViewModelStoreOwner get this generation's store.
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                StartupGate {
                    PerchNavHost()
                }
            }
        }
    }
    // Sits outside the busy check, so a notice also shows over the maintenance overlay.
    notice.value?.let { spec ->
        NoticeDialog(
            data = spec,
            muteChecked = muteChecked.value,
            onMuteChange = { muteChecked.value = it },
            onConfirm = {
                // Confirm passes the checkbox choice on, then resets it.
                center.dismiss(mute = muteChecked.value)
                muteChecked.value = false
            },
            onDismiss = {
                // Cancel never mutes.
                center.dismiss(mute = false)
                muteChecked.value = false
            },
        )
    }
}

@Composable
private fun MaintenanceOverlay() {
    // The empty content only paints the background color over the full screen.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
    }
}
