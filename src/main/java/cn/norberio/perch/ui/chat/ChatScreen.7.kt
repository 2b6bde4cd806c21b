package cn.norberio.perch.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import cn.norberio.perch.orchestration.UiSoundPlayer
import cn.norberio.perch.ui.theme.ArkDimens
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.arkPanel
import cn.norberio.perch.ui.theme.dialogShape
import org.koin.compose.koinInject

/*
 * Message action overlay: a scrim that dismisses on tap, with a panel of
 * copy, optional select-text and delete actions.
 */
@Composable
private fun MessageActionOverlay(
  canSelectText: Boolean,
  onCopy: () -> Unit,
  onSelectText: () -> Unit,
  onDelete: () -> Unit,
  onDismiss: () -> Unit,
) {
  // Remembered so the scrim's click source survives recomposition; it is passed with a null
  // indication so tapping the scrim to dismiss shows no ripple.
  val dismissInteractions = remember { MutableInteractionSource() }
  val sound = koinInject<UiSoundPlayer>()
  val colors = ArkTheme.colors
  Box(
    Modifier
      .fillMaxSize()
      .background(colors.scrim)
      .clickable(
        interactionSource = dismissInteractions,
        indication = null,
        onClick = onDismiss,
      ),
  ) {
    // The panel sits inside the full-size scrim, so without its tap-swallowing modifier a tap on
    // padding or between actions would dismiss the overlay.
    Box(
      Modifier
        .align(Alignment.Center)
        .width(210.dp)
        // Swallows taps so they don't reach the dismissing scrim
        .pointerInput(Unit) { detectTapGestures(onTap = { }) }
        .arkPanel(
          shape = dialogShape(ArkDimens.notchMd),
          fill = colors.surface,
          line = colors.hairStrong,
          ArkDimens.hairline,
        ),
    ) {
      Column(Modifier.padding(vertical = 6.dp)) {
        // The copy cue plays before onCopy runs, so it still sounds if onCopy removes this
        // overlay.
        MenuAction("复制", onClick = {
          sound.play(UiSoundPlayer.Cue.COPY)
          onCopy()
        })
        // Select-text has no sound cue, unlike copy and delete.
        if (canSelectText) MenuAction("选取文本", onClick = onSelectText)
        // Drawn in the danger colour to mark delete as destructive; its cue also plays before the
        // callback.
        MenuAction("删除", colors.danger) {
          sound.play(UiSoundPlayer.Cue.DELETE)
          onDelete()
        }
      }
    }
  }
}
