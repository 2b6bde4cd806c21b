package cn.norberio.perch.ui.profile

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import cn.norberio.perch.ui.components.OperatorImage
import coil3.compose.SubcomposeAsyncImage

/**
 * 档案页里的一张立绘：[imageRef] 为内置路径或 `local:` 开头的本地路径，按原比例缩放进 [modifier]
 * 给出的区域；加载中与失败时分别显示 [loadingImage] 与 [missingImage]，空路径直接显示「无图」。
 */
@Composable
fun ProfilePortrait(
    imageRef: String?,
    context: Context,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    SubcomposeAsyncImage(
        model = imageRef?.takeIf { it.isNotBlank() }?.let { OperatorImage.resolve(it, context) },
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        loading = loadingImage,
        error = missingImage,
    )
}
