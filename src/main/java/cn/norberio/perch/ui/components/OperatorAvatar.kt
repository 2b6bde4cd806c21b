/*
 * Draws a sized, shape-clipped avatar. When the path is null or blank it shows a bundled
 * placeholder drawable; otherwise Coil loads the image asynchronously from the model that
 * OperatorImage.resolve builds. Clicking is enabled only when onClick is supplied.
 */
package cn.norberio.perch.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cn.norberio.perch.R
import cn.norberio.perch.ui.theme.ArkTheme

import coil3.compose.AsyncImage

@Composable
fun OperatorAvatar(
    name: String,
    avatarPath: String?,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    shape: Shape = CircleShape,
    onClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // The caller's modifier comes first, so size, clip and background are applied after it, and
    // the surface colour shows behind transparent or not-yet-loaded images.
    val baseModifier = modifier
        .size(size)
        .clip(shape)
        .background(ArkTheme.colors.surface3)
    // With a null onClick an empty Modifier is used, so no click handling or ripple is added.
    val clickModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Box(modifier = baseModifier.then(clickModifier)) {
        // Blank strings count as missing, so "" or "  " never reaches resolve.
        if (avatarPath.isNullOrBlank()) {
            Image(
                painter = painterResource(R.drawable.avatar_bg),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // A "local:" path resolves to a File under filesDir; any other path goes through
            // WorldviewConfig.url.
            AsyncImage(
                model = OperatorImage.resolve(avatarPath, context),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
