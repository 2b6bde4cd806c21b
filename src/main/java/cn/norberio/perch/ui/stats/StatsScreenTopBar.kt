/*
 * Draws the stats tab's top bar with a fixed title and subtitle.
 */
package cn.norberio.perch.ui.stats

import androidx.compose.runtime.Composable
import cn.norberio.perch.ui.components.ArkTopBar

/** 数据页顶栏：标签页之一，没有返回键。 */
@Composable
internal fun StatsScreenTopBar() {
    ArkTopBar(title = "数据", subtitle = "METRICS")
}
