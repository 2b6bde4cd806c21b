/*
 * Preset ArkNotchShape factories. The two bubble shapes cut opposite diagonal corner pairs, cards
 * and the top bar cut a single corner, and dialogs cut all four corners with the larger default
 * notch.
 */
package cn.norberio.perch.ui.theme

import androidx.compose.ui.unit.Dp

/** Notched shape factories for common surfaces. */
fun userBubbleShape(notch: Dp = ArkDimens.notchMd): ArkNotchShape =
    ArkNotchShape(notch, setOf(ArkCorner.TopLeft, ArkCorner.BottomRight))

fun agentBubbleShape(notch: Dp = ArkDimens.notchMd): ArkNotchShape =
    ArkNotchShape(notch, setOf(ArkCorner.TopRight, ArkCorner.BottomLeft))

fun cardShape(notch: Dp = ArkDimens.notchMd): ArkNotchShape =
    ArkNotchShape(notch, setOf(ArkCorner.TopRight))

fun topBarShape(notch: Dp = ArkDimens.notchMd): ArkNotchShape =
    ArkNotchShape(notch, setOf(ArkCorner.BottomRight))

fun dialogShape(notch: Dp = ArkDimens.notchLg): ArkNotchShape =
    ArkNotchShape(notch, ArkCorner.entries.toSet())
