/*
 * Scrolls a lazy list to a target index by animating first, then snapping if the animation stopped
 * elsewhere.
 */
package cn.norberio.perch.ui.operators

import androidx.compose.foundation.lazy.LazyListState

/**
 * 跳转到指定 index：先动画、再 snap 确保精确落位。
 */
internal suspend fun scrollToTarget(listState: LazyListState, target: Int) {
    listState.animateScrollToItem(target)
    if (listState.firstVisibleItemIndex != target) {
        listState.scrollToItem(target)
    }
}
