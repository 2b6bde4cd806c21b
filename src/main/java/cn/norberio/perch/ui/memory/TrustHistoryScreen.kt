/*
 * Draws a read-only screen that shows the current trust value and a timeline of trust changes.
 * TrustHistoryScreen takes a TrustHistoryUiState and a back callback. It draws a top bar with a
 * back button, then a summary card showing state.trust. Below the card it shows either a
 * placeholder message or a lazy list in which TrustEventRow draws each event. Each row shows the
 * signed delta, the event's fact text and its createdAt timestamp, which formatTime renders in the
 * device's default time zone. The screen keeps no state of its own, so every value shown comes
 * from the state passed in on each recomposition.
 */
package cn.norberio.perch.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cn.norberio.perch.data.TrustEvent
import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkListCard
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.cardShape
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchDisplay
import cn.norberio.perch.ui.theme.perchSans

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 信赖变动历史页：当前信赖值 + 每次 ±delta 时间线。只读。
 */
@Composable
fun TrustHistoryScreen(
    state: TrustHistoryUiState,
    onBack: () -> Unit,
) {
    // The theme colors are read once here and captured by the nested layout lambdas below.
    val colors = ArkTheme.colors
    Scaffold(topBar = {
        ArkTopBar(
            title = "干员对博士的信赖",
            subtitle = "TRUST HISTORY",
            navigation = {
                ArkIconButton("返回", onBack)
            },
        )
    }) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // 当前信赖值卡
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .arkPanel(
                        shape = cardShape(ArkDimens.notchLg),
                        fill = colors.surface,
                        border = colors.hair,
                        borderWidth = ArkDimens.hairline,
                    ),
            ) {
                // The summary card puts the explanatory text on the left and the large trust
                // number on the right, vertically centred against each other.
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight makes this text column take all the width the number does not
                    // need, so the long description wraps instead of pushing the number off
                    // screen.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "当前信赖值",
                            color = colors.ink,
                            style = TextStyle(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = perchSans,
                                letterSpacing = 0.06.em,
                            ),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "这名干员对你的信赖。聊天时按情节重要程度与情感影响增减，由干员自己的视角判断；只有删除干员记忆才会归零。",
                            color = colors.ink3,
                            style = TextStyle(
                                fontSize = 10.sp,
                                fontFamily = perchSans,
                                lineHeight = 15.sp,
                            ),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // The trust value is printed with plain toString, so it has no sign or
                    // grouping, unlike the per-event deltas.
                    Text(
                        text = state.trust.toString(),
                        color = colors.primary,
                        style = TextStyle(
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = perchDisplay,
                        ),
                    )
                }
            }

            // The emptiness of the list decides whether the placeholder or the list fills the
            // space left under the summary card; the two are never shown together.
            if (state.events.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "还没有影响信赖值的事件。\n继续聊天，干员认可的重要情节会记录在这里。",
                        modifier = Modifier.padding(24.dp),
                        color = colors.ink3,
                        style = TextStyle(
                            fontSize = 12.sp,
                            fontFamily = perchSans,
                            lineHeight = 19.sp,
                        ),
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by event id so that Compose keeps each row's identity when
                    // the list changes. LazyColumn rejects duplicate keys, so ids must be unique
                    // within state.events.
                    items(state.events, key = { it.id }) { event ->
                        TrustEventRow(event = event)
                    }
                }
            }
        }
    }
}

@Composable
private fun TrustEventRow(event: TrustEvent) {
    val colors = ArkTheme.colors
    // The accent colour and the delta colour use the same test: a delta of zero counts as positive
    // and gets the primary colour, and only negative deltas use the danger colour.
    ArkListCard(
        accent = if (event.delta >= 0) colors.primary else colors.danger,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // ±delta 大写在左侧
            val deltaText = if (event.delta > 0)
                "+${event.delta}"
            else
                "${event.delta}"
            // Only positive deltas get an explicit plus sign; negative values already carry their
            // minus from toString, and zero prints as "0". For example 5 gives "+5", -3 gives "-3"
            // and 0 gives "0". The fixed 48dp width keeps the fact text in every row starting at
            // the same x position.
            Text(
                text = deltaText,
                color = if (event.delta >= 0) colors.primary else colors.danger,
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = perchDisplay,
                ),
                modifier = Modifier.width(48.dp),
            )
            // The weighted column takes the width left after the delta, so long fact text wraps
            // inside the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = event.fact,
                    color = colors.ink,
                    style = TextStyle(
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        fontFamily = perchSans,
                    ),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = formatTime(event.createdAt),
                    color = colors.ink3,
                    style = TextStyle(
                        fontSize = 9.sp,
                        letterSpacing = 0.1.em,
                        fontFamily = perchData,
                    ),
                )
            }
        }
    }
}

/**
 * The pattern shows minutes but no seconds. DateTimeFormatter is immutable, so this one top-level
 * instance is shared by every row.
 */
private val TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * The epoch milliseconds become an Instant, which is placed in the system default zone before
 * formatting. For example, 0 in a UTC zone gives "1970-01-01 00:00", and the same value gives
 * "1970-01-01 08:00" in a UTC+8 zone.
 */
private fun formatTime(epochMs: Long): String = TIME_FORMATTER.format(
    java.time.Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
)
