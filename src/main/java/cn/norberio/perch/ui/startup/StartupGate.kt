/*
 * Chooses what is shown at app start from the import state of a WorldviewImporter obtained through
 * Koin, and draws a themed splash screen for that state. StartupGate as written renders its
 * content directly. In its state branch, Failed and Running go to SplashScreen while Idle and Done
 * go to the content. SplashScreen shows a progress bar with a done/total count, an error message
 * with a retry action, or an empty bar with a preparing label, and SplashProgress draws that bar.
 */
package cn.norberio.perch.ui.startup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.norberio.perch.data.WorldviewImporter
import cn.norberio.perch.data.model.ImportState
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchDisplay
import cn.norberio.perch.ui.theme.perchSans

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * 启动门控：在进入主界面之前按干员档案的导入状态拦截。
 *  - Running：正在导入：显示进度并以主题化的等待屏阻塞；
 *  - Failed ：导入失败：以主题化的失败屏接管，并提供「重试」；
 *  - Idle/Done：放行进入主界面。
 * 目前门控未启用，始终直接显示 [content]。
 */
@Composable
fun StartupGate(content: @Composable () -> Unit) {
    if (true) {
        content()
        return
    }

    val importer = koinInject<WorldviewImporter>()
    val state by importer.state.collectAsState()

    when (val s = state) {
        is ImportState.Failed -> SplashScreen(s) { importer.retry() }
        is ImportState.Running -> SplashScreen(s) { }
        is ImportState.Idle, is ImportState.Done -> content()
    }
}

/** 主题化的启动/等待屏；失败时附带重试按钮。 */
@Composable
private fun SplashScreen(state: ImportState, onRetry: suspend () -> Unit) {
    // The scope lets the non-suspending click handler launch the suspending onRetry; it is
    // remembered across recompositions and cancelled when SplashScreen leaves composition.
    val scope = rememberCoroutineScope()
    val c = ArkTheme.colors
    Box(Modifier.fillMaxSize().background(c.bg)) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "ARKNIGHTS PERCH",
                color = c.ink3,
                style = TextStyle(
                    fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = perchData, letterSpacing = 0.28.em,
                ),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "方舟栖所",
                color = c.ink,
                style = TextStyle(
                    fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    fontFamily = perchDisplay, letterSpacing = 0.08.em,
                ),
            )
            Spacer(Modifier.height(28.dp))
            when (state) {
                is ImportState.Running -> {
                    // A total of zero or less yields 0 instead of dividing by it. Example: done 3
                    // of total 12 gives 0.25, so the bar fills a quarter of the track.
                    val frac = if (state.total <= 0) 0f else state.done.toFloat() / state.total
                    SplashProgress(frac)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "正在导入干员档案 ${state.done} / ${state.total}",
                        color = c.ink3,
                        style = TextStyle(fontSize = 11.sp, fontFamily = perchSans),
                    )
                }
                is ImportState.Failed -> {
                    // The failure message sits centered in the danger color, with a fixed 18sp
                    // line height so wrapped lines stay evenly spaced.
                    Text(
                        state.message,
                        color = c.danger,
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Each tap launches a separate coroutine, so repeated taps can run onRetry
                    // more than once at a time.
                    ArkTextAction("重试", onClick = { scope.launch { onRetry() } })
                }
                else -> {
                    // This branch covers Idle and Done, which show an empty bar and a preparing
                    // label instead of a count.
                    SplashProgress(0f)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "正在准备干员档案…",
                        color = c.ink3,
                        style = TextStyle(fontSize = 11.sp, fontFamily = perchSans),
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed 220dp by 4dp track in surface3 with a primary-colored fill anchored at its start
 * edge.
 */
@Composable
private fun SplashProgress(fraction: Float) {
    val c = ArkTheme.colors
    Box(
        Modifier.width(220.dp).height(4.dp).background(c.surface3),
    ) {
        // The fraction is clamped to 0..1, so 1.5 fills the whole track and -0.2 fills none of it.
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(4.dp)
                .background(c.primary),
        )
    }
}
