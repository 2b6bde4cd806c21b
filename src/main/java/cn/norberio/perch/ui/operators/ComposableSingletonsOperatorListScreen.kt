/*
 * Holds a shared composable lambda that draws the operator list's top bar with fixed titles.
 */
package cn.norberio.perch.ui.operators

import androidx.compose.runtime.Composable
import cn.norberio.perch.ui.components.ArkTopBar

/**
 * 干员列表页的顶栏。
 */
internal object ComposableSingletonsOperatorListScreen {
    internal val topBar: @Composable () -> Unit = { ArkTopBar(title = "干员", subtitle = "OPERATORS") }
}
