/*
 * Builds the app's top header bar and two small pieces styled to sit inside it: a bordered text
 * button and a framed avatar. ArkTopBar pads below the status bar and draws a panel with a
 * primary-colored left edge. Inside, one row holds optional navigation, an optional leading slot,
 * a title column that takes the leftover width, and caller-supplied actions. A dashed band runs
 * along the bottom, and the subtitle cross-fades when its text changes. ArkIconButton and
 * ArkTopBarAvatar share the small notched card shape and hairline border.
 */
package cn.norberio.perch.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkEdge
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkDashBand
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans
import cn.norberio.perch.ui.theme.topBarShape

/** 顶部抬头栏。 */
@Composable
fun ArkTopBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    subtitleAsLabel: Boolean = true,
    navigation: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Colors are read once from the theme and shared by the panel, both texts and the dash band.
    val colors = ArkTheme.colors
    // Status-bar padding is applied before height, so the total height is the inset plus
    // ArkDimens.barTop. The panel is drawn only below the status bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(ArkDimens.barTop)
            .arkPanel(
                shape = topBarShape(),
                fill = colors.surface,
                border = colors.hair,
                edge = ArkEdge.Left,
                edgeColor = colors.primary,
            ),
    ) {
        // The Row repeats barTop so vertical centering is measured against the full bar, not the
        // text's own height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(ArkDimens.barTop)
                .padding(start = 12.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null slot emits nothing, and spacedBy adds 10.dp gaps only between children that
            // are actually emitted.
            navigation?.invoke()
            leading?.invoke()
            // weight(1f) gives the title column whatever width remains after navigation, leading
            // and actions are measured, so a long title ellipsizes instead of pushing the actions
            // out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    title,
                    style = TextStyle(
                        fontFamily = perchSans,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        letterSpacing = 0.06.em,
                    ),
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With a null subtitle neither the spacer nor the crossfade is emitted, leaving
                // the title alone in the column.
                if (subtitle != null) {
                    Spacer(Modifier.height(3.dp))
                    // Crossfade is keyed on the string: changing it fades the old text out and the
                    // new one in, while recomposing with an equal string changes nothing.
                    Crossfade(targetState = subtitle, label = "ark-topbar-subtitle") { line ->
                        Text(
                            text = if (subtitleAsLabel) line.uppercase() else line,
                            style = if (subtitleAsLabel) {
                                // Label mode shows the text in uppercase, via Kotlin's
                                // locale-invariant uppercase(), at 9.sp semibold with wide 0.24.em
                                // tracking.
                                TextStyle(
                                    fontFamily = perchData,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 9.sp,
                                    letterSpacing = 0.24.em,
                                )
                            } else {
                                // Plain mode keeps the caller's casing in the sans family at
                                // 11.sp.
                                TextStyle(
                                    fontFamily = perchSans,
                                    fontWeight = FontWeight.Normal,
                                    fontSize = 11.sp,
                                    letterSpacing = 0.04.em,
                                )
                            },
                            color = colors.ink3,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Actions run in RowScope, so callers can apply weight or align to their own items.
            actions()
        }

        // Declared after the Row so it paints on top, as a 3.dp band pinned to the bar's bottom
        // edge.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(3.dp)
                .arkDashBand(colors.primaryLine),
        )
    }
}

/** 顶栏的小方按钮。 */
@Composable
fun ArkIconButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentColor: Color = ArkTheme.colors.ink2,
) {
    val colors = ArkTheme.colors
    // A disabled button ignores contentColor and falls back to ink3.
    val textColor = if (enabled) contentColor else colors.ink3
    // clickable sits before arkPanel and padding, so the border and padding area are part of the
    // touch target. When disabled, the clickable modifier is dropped entirely, leaving no ripple
    // or click semantics. The 32×38 dp minimum keeps short labels tappable.
    Box(
        modifier = modifier
            .heightIn(min = 32.dp)
            .widthIn(min = 38.dp)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .arkPanel(
                shape = cardShape(ArkDimens.notchSm),
                fill = Color.Transparent,
                border = colors.hair,
                borderWidth = ArkDimens.hairline,
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is held to one line. Since no overflow is set, excess text is clipped rather
        // than ellipsized.
        Text(
            text,
            style = TextStyle(
                fontFamily = perchSans,
                fontSize = 11.sp,
                letterSpacing = 0.08.em,
            ),
            color = textColor,
            maxLines = 1,
        )
    }
}

/**
 * 顶栏右侧的"操作员框"——给头像套一个 hair 细边框 + surface3 衬底 + notchSm 切角。
 * 点击入口由调用方决定。
 */
@Composable
fun ArkTopBarAvatar(
    name: String,
    avatarPath: String?,
    onClick: (() -> Unit)? = null,
) {
    val colors = ArkTheme.colors
    // The frame is fixed at 34.dp and given the same notched shape as the avatar inside it, so the
    // corners line up.
    Box(
        modifier = Modifier
            .size(34.dp)
            .arkPanel(
                shape = cardShape(ArkDimens.notchSm),
                fill = colors.surface3,
                border = colors.hair,
                borderWidth = ArkDimens.hairline,
            ),
    ) {
        // Click handling is passed through to OperatorAvatar; this frame adds no clickable of its
        // own.
        OperatorAvatar(
            name = name,
            avatarPath = avatarPath,
            size = 34.dp,
            shape = cardShape(ArkDimens.notchSm),
            onClick = onClick,
        )
    }
}
