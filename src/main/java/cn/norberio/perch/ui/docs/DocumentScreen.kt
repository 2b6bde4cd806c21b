/*
 * Renders a document screen: a scaffold with a top bar whose navigation button calls onBack, and a
 * body chosen by DocumentUiState. Content blocks go to MarkdownContent along with onOpenDoc, so
 * opening linked documents is left to the caller. Loading shows a centered muted caption, and
 * errors show the message in the danger color.
 */
package cn.norberio.perch.ui.docs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.norberio.perch.ui.components.ArkIconButton
import cn.norberio.perch.ui.components.ArkTopBar
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans

/**
 * Full-screen loading, error and content states for reading a document.
 */
@Composable
fun DocumentScreen(
    state: DocumentUiState,
    title: String,
    onOpenDoc: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Theme colors are read once here, outside the Scaffold lambdas, and reused by the loading and
    // error branches.
    val colors = ArkTheme.colors
    Scaffold(
        topBar = {
            ArkTopBar(
                title = title,
                subtitle = "DOCUMENT",
                navigation = { ArkIconButton("返回", onBack) },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The when covers every variant of the sealed state, so a new state variant needs its
            // own branch here.
            when (state) {
                is DocumentUiState.Content -> MarkdownContent(
                    state.blocks, onOpenDoc, Modifier.fillMaxSize(),
                )

                DocumentUiState.Loading -> Text(
                    "正在读取文档…", modifier = Modifier.align(Alignment.Center),
                    color = colors.ink3,
                    style = TextStyle(fontSize = 12.sp, fontFamily = perchSans),
                )

                is DocumentUiState.Error -> Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
                    // The SelectionContainer lets the user select and copy the error message.
                    SelectionContainer {
                        Text(
                            state.message, color = colors.danger,
                            style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp),
                        )
                    }
                }
            }
        }
    }
}
