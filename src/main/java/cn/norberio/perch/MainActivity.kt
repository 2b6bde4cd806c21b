/*
 * Hosts the app's single Compose screen. The colour theme follows SettingsStore.theme and switches
 * without a restart. PersonaRoot fills an edge-to-edge background Surface, and the update dialogs
 * are drawn over it. Those dialogs render UpdateCoordinator.state and send every button action
 * back to the coordinator's handlers.
 */
package cn.norberio.perch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.orchestration.UpdateCoordinator
import cn.norberio.perch.ui.components.UpdateDialogs
import cn.norberio.perch.ui.startup.PersonaRoot
import cn.norberio.perch.ui.theme.PerchTheme
import org.koin.android.ext.android.inject

class MainActivity : ComponentActivity() {
    /**
     * Resolved lazily from Koin on first access inside setContent, which works because
     * PerchApplication.onCreate starts Koin before any activity is created.
     */
    private val updates: UpdateCoordinator by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // 订阅主题设置，切换即时生效。
            val theme by SettingsStore.theme.collectAsStateWithLifecycle()
            PerchTheme(theme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    PersonaRoot()
                    // 更新弹窗画在应用根部，设置页的手动检查与启动时的自动检查共用。
                    val update by updates.state.collectAsStateWithLifecycle()
                    // Composed after PersonaRoot so it sits above it in the Surface. The five
                    // method references are positional, so their order must match UpdateDialogs'
                    // parameter order.
                    UpdateDialogs(
                        update, BuildConfig.VERSION_NAME, updates::onConfirmUpdate, updates::onInstall,
                        updates::onCancelCheck, updates::onStopDownload, updates::onDismiss,
                    )
                }
            }
        }
    }
}
