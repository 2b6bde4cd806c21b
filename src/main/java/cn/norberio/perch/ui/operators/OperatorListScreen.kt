package cn.norberio.perch.ui.operators

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.data.model.ImportState
import cn.norberio.perch.ui.components.ArkLoader
import cn.norberio.perch.ui.components.ArkTextAction
import cn.norberio.perch.ui.components.ArkTextField
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans
import kotlinx.coroutines.launch

/**
 * 干员列表页：顶栏、搜索框、导入横幅（进行中显示进度，失败可重试），
 * 按拼音首字母分组的列表，右侧字母索引点按跳转到对应分组。
 */
@Composable
fun OperatorListScreen(
    state: OperatorListUiState,
    onQueryChange: (String) -> Unit,
    onOperatorClick: (String) -> Unit,
    onRetryImport: () -> Unit,
) {
    val colors = ArkTheme.colors
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // 分组起始下标 → 首字母，列表里在该下标前插一行字母抬头。
    val headerAt = state.sections.associate { it.startIndex to it.letter }
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        ComposableSingletonsOperatorListScreen.topBar()
        ArkTextField(
            value = state.query,
            onValueChange = onQueryChange,
            label = "",
            placeholder = "搜索干员 / 职业 / 阵营",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        )
        ImportBanner(state.importState, onRetryImport)
        when {
            state.isLoading -> ArkLoader(Modifier.fillMaxSize())
            state.operators.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (state.query.isBlank()) "暂无干员" else "没有匹配的干员",
                    style = TextStyle(fontFamily = perchSans, fontSize = 13.sp),
                    color = colors.ink3,
                )
            }
            else -> Row(Modifier.fillMaxSize()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxHeight().testTag("operator_list"),
                ) {
                    state.operators.forEachIndexed { index, summary ->
                        headerAt[index]?.let { letter ->
                            item(key = "section-$letter-$index", contentType = "section") {
                                SectionHeader(letter)
                            }
                        }
                        item(key = summary.id, contentType = "operator") {
                            OperatorListItem(state.operators, index, onOperatorClick)
                        }
                    }
                }
                LetterIndex(
                    letters = state.sections.map { it.letter },
                    onLetterClick = { letter ->
                        val section = state.sections.first { it.letter == letter }
                        // 每个分组前都有一行抬头，目标行 = 起始下标 + 之前（含本组）的抬头数 - 1。
                        val headersBefore = state.sections.indexOf(section)
                        scope.launch { scrollToTarget(listState, section.startIndex + headersBefore) }
                    },
                )
            }
        }
    }
}

/** 导入横幅：Running 显示进度，Failed 显示原因与「重试」；其余状态不显示。 */
@Composable
private fun ImportBanner(importState: ImportState, onRetry: () -> Unit) {
    val colors = ArkTheme.colors
    val text = when (importState) {
        is ImportState.Running -> "正在导入干员档案 ${importState.done}/${importState.total}"
        is ImportState.Failed -> "干员档案导入失败：${importState.message}"
        else -> return
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (importState is ImportState.Failed) colors.dangerFace else colors.primaryDim)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = TextStyle(fontFamily = perchSans, fontSize = 12.sp),
            color = if (importState is ImportState.Failed) colors.danger else colors.ink2,
        )
        if (importState is ImportState.Failed) ArkTextAction(text = "重试", onClick = onRetry)
    }
}

@Composable
private fun SectionHeader(letter: String) {
    val colors = ArkTheme.colors
    Text(
        letter,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2)
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("section_$letter"),
        style = TextStyle(fontFamily = perchData, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 0.2.em),
        color = colors.primary,
    )
}

/** 右侧字母索引，点按回调对应首字母。 */
@Composable
private fun LetterIndex(letters: List<String>, onLetterClick: (String) -> Unit) {
    val colors = ArkTheme.colors
    Column(
        Modifier.width(28.dp).fillMaxHeight().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        letters.distinct().forEach { letter ->
            Text(
                letter,
                modifier = Modifier
                    .clickable { onLetterClick(letter) }
                    .padding(vertical = 2.dp, horizontal = 6.dp)
                    .testTag("index_$letter"),
                style = TextStyle(fontFamily = perchData, fontWeight = FontWeight.SemiBold, fontSize = 11.sp),
                color = colors.ink2,
            )
        }
    }
}
