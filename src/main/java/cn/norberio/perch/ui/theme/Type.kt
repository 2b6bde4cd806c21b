/*
 * Loads four bundled font families from font resources, each with two weights, and builds the
 * app's Material 3 typography by copying the default Typography and swapping only the font family
 * of each role. Display roles get the display face; headline, title and body roles get the sans
 * face; label roles get the data face. Sizes, line heights and letter spacing stay those of the
 * default Typography. No Medium file is loaded, so roles with a Medium default weight are drawn
 * from one of the two loaded files. AppType holds standalone styles that set their own sizes
 * instead of deriving from perchTypography.
 */
package cn.norberio.perch.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.norberio.perch.R

/** 正文字体：中文无衬线，常规 + 粗体。 */
val perchSans: FontFamily = FontFamily(
    Font(R.font.noto_sans_sc_regular, FontWeight.Normal),
    Font(R.font.noto_sans_sc_bold, FontWeight.Bold),
)

/** 等宽字体：编号、日志、原始 JSON。 */
val perchMono: FontFamily = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** 标题展示字体：启动页与大号数字。 */
val perchDisplay: FontFamily = FontFamily(
    Font(R.font.orbitron_regular, FontWeight.Normal),
    Font(R.font.orbitron_semibold, FontWeight.SemiBold),
)

/** 数据 / 标签字体：眉标、计数、HUD 小字。 */
val perchData: FontFamily = FontFamily(
    Font(R.font.chakra_petch_regular, FontWeight.Normal),
    Font(R.font.chakra_petch_semibold, FontWeight.SemiBold),
)

/** Material 3 各文字角色统一换成 Perch 字体。 */
val perchTypography: Typography = Typography().let { base ->
    Typography(
        displayLarge = base.displayLarge.copy(fontFamily = perchDisplay),
        displayMedium = base.displayMedium.copy(fontFamily = perchDisplay),
        displaySmall = base.displaySmall.copy(fontFamily = perchDisplay),
        headlineLarge = base.headlineLarge.copy(fontFamily = perchSans),
        headlineMedium = base.headlineMedium.copy(fontFamily = perchSans),
        headlineSmall = base.headlineSmall.copy(fontFamily = perchSans),
        titleLarge = base.titleLarge.copy(fontFamily = perchSans),
        titleMedium = base.titleMedium.copy(fontFamily = perchSans),
        titleSmall = base.titleSmall.copy(fontFamily = perchSans),
        bodyLarge = base.bodyLarge.copy(fontFamily = perchSans),
        bodyMedium = base.bodyMedium.copy(fontFamily = perchSans),
        bodySmall = base.bodySmall.copy(fontFamily = perchSans),
        labelLarge = base.labelLarge.copy(fontFamily = perchData),
        labelMedium = base.labelMedium.copy(fontFamily = perchData),
        labelSmall = base.labelSmall.copy(fontFamily = perchData),
    )
}

/** 常用文字样式：页面标题、等宽小字、气泡正文。 */
object AppType {
    /**
     * Bold maps to the loaded bold file of perchSans. The spacing is in em, so it scales with
     * size: at 18.sp it adds about 0.36 sp between letters.
     */
    val screenTitle = TextStyle(
        fontFamily = perchSans,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        letterSpacing = 0.02.em,
    )
    /**
     * Only family and size are set, so the weight stays unset and the regular file is used unless
     * a caller merges in a bold weight.
     */
    val mono = TextStyle(fontFamily = perchMono, fontSize = 12.sp)
    /**
     * A 22.sp line height over a 15.sp size gives about 1.47 times line spacing between wrapped
     * lines.
     */
    val bubble = TextStyle(fontFamily = perchSans, fontSize = 15.sp, lineHeight = 22.sp)
}
