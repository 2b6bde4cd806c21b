package cn.norberio.perch.ui.portrait

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.norberio.perch.ui.components.OperatorImage
import cn.norberio.perch.ui.theme.ArkTheme
import coil3.compose.SubcomposeAsyncImage

/**
 * 立绘全屏预览：铺满屏幕按原比例显示 [imagePath]，底部是立绘名称；点任意处或返回键关闭。
 * 路径为空或加载失败时显示「无立绘」。
 */
@Composable
fun PortraitPreviewDialog(
    imagePath: String?,
    label: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val colors = ArkTheme.colors
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim)
                .clickable(onClick = onClose)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (imagePath.isNullOrBlank()) {
                    Text("无立绘", color = colors.ink2, fontSize = 12.sp)
                } else {
                    SubcomposeAsyncImage(
                        model = OperatorImage.resolve(imagePath, context),
                        contentDescription = label,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        loading = { Text("加载中", Modifier.align(Alignment.Center), color = colors.ink2, fontSize = 12.sp) },
                        error = { Text("无立绘", Modifier.align(Alignment.Center), color = colors.ink2, fontSize = 12.sp) },
                    )
                }
            }
            Text(
                label,
                modifier = Modifier.padding(top = 12.dp),
                color = colors.ink,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
