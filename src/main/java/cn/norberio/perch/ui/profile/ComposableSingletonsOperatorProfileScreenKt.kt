/*
 * Shared composable lambdas for the operator profile screen: three ColumnScope captions that
 * explain, in small ink2 text, what deleting entails, and two Coil SubcomposeAsyncImage slots for
 * the loading and error states. Each is a top-level val, so one instance is reused everywhere.
 */
package cn.norberio.perch.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchSans

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

/**
 * Says a deletion is written to the profile only after Save is tapped.
 */
internal val deleteWarningText: @Composable ColumnScope.() -> Unit = {
    Text(text = "删除后需要点「保存」才会写入档案。", style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp), color = ArkTheme.colors.ink2)
}

internal val deleteIrreversibleText: @Composable ColumnScope.() -> Unit = {
    Text(text = "删除后需要点「保存」才会写入档案，且无法撤销。", style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp), color = ArkTheme.colors.ink2)
}

internal val loadingImage: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Modifier.align centres the label, overriding the Box's TopStart alignment.
        Text(text = "加载中", modifier = Modifier.align(Alignment.Center), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Error slot, laid out like loadingImage.
 */
internal val missingImage: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Text(text = "无图", modifier = Modifier.align(Alignment.Center), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Warns that image files are deleted too, and an image in use reverts to the default portrait.
 */
internal val fallbackText: @Composable ColumnScope.() -> Unit = {
    Text(text = "图片文件会一并删除；若正在使用，会回退到默认立绘。", style = TextStyle(fontSize = 12.sp, fontFamily = perchSans, lineHeight = 18.sp), color = ArkTheme.colors.ink2)
}
