/*
 * Covers the wardrobe on 白砚's profile. It previews a built-in skin, uploads a portrait through the
 * photo picker, edits its label and description, uses it and deletes it. The picker is answered
 * through Robolectric's shadow activity: the test writes a PNG to cacheDir, takes the started
 * intent and feeds back the file's URI. stored() reads the portrait rows straight from the
 * repository's DAO, and the copied file under filesDir is checked to appear and then vanish. init
 * runs before the rule launches MainActivity.
 */
package cn.norberio.perch.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import cn.norberio.perch.MainActivity
import cn.norberio.perch.await
import cn.norberio.perch.waitForText
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.local.OperatorPortraitEntity
import cn.norberio.perch.stubs.Stubs
import cn.norberio.perch.ui.navigation.Routes
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 白砚的档案 → 衣橱：预览内置皮肤，经图片选择器上传立绘，编辑标签与描述，删除。 */
@RunWith(RobolectricTestRunner::class)
class ProfilePortraitTest {
    init {
        Stubs.start() // built-in skins load from the image stand-in
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = stopKoin()

    /**
     * The wardrobe and its dialogs are matched only inside a dialog, keeping the profile screen's
     * own labels out.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    /**
     * Waits for the text anywhere, then clicks the one dialog node with exactly that text through
     * semantics. This works even when the node is off screen.
     */
    private fun click(text: String) {
        compose.waitForText(text)
        compose.onNode(hasText(text) and inDialog).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Uses runBlocking because the DAO call suspends. Uploads made from 白砚's profile are expected
     * under char_baiyan.
     */
    private fun stored(): List<OperatorPortraitEntity> =
        runBlocking { GlobalContext.get().get<OperatorRepository>().portraitDao.listByCharacter("char_baiyan") }

    @Test
    fun uploadEditAndDeleteAPortraitInTheWardrobe() {
        compose.onNodeWithTag("tab_${Routes.OPERATORS}").performClick()
        compose.waitForText("白砚")
        compose.onNodeWithText("白砚").performClick()
        compose.waitForText("衣橱")
        // Scrolling fails when 衣橱 has no scrollable ancestor; runCatching drops that failure and
        // the click still happens.
        compose.onNodeWithText("衣橱").apply { runCatching { performScrollTo() } }.performClick()

        // A built-in skin opens full screen over the wardrobe.
        click("精英2")
        click("预览")
        // The preview shows the skin's label under the wardrobe cell's; a tap closes it.
        compose.await { compose.onAllNodesWithText("精英2").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("精英2")[1].performClick()
        compose.await { compose.onAllNodesWithText("精英2").fetchSemanticsNodes().size == 1 }

        // The photo picker answers with a small PNG the test writes.
        val png = File(compose.activity.cacheDir, "pick.png")
        // An 8×12 bitmap filled red, written as a PNG; the quality value 100 has no effect for the
        // lossless PNG format.
        png.outputStream().use { Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("上传新立绘")
        // Lets the upload click launch the picker before the shadow is asked for that launch.
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // Answers the picker request with RESULT_OK and a file URI for the PNG.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        compose.waitForText("已上传立绘，可在衣橱里编辑描述。")
        // single() also asserts that exactly one row exists, so the built-in skins have no rows
        // for this character.
        val uploaded = stored().single()
        assertEquals("立绘", uploaded.label)
        // The stored path has a local: prefix, and the rest is relative to filesDir.
        val file = File(compose.activity.filesDir, uploaded.path.removePrefix("local:"))
        assertTrue(file.length() > 0)

        click("立绘")
        click("编辑")
        compose.onAllNodes(hasSetTextAction() and inDialog)[0].performTextReplacement("雨衣")
        compose.onAllNodes(hasSetTextAction() and inDialog)[1].performTextReplacement("黑色长雨衣，领口别着书签。")
        // Saving the edit dialog updates the cell label to 雨衣 and stores the description.
        click("保存")
        compose.waitForText("雨衣")
        assertEquals("黑色长雨衣，领口别着书签。", stored().single().description)

        // In use, its own description stands for the outfit; deleting it falls back to the first skin.
        click("使用")
        compose.waitForText("当前：雨衣")
        // This button shows the description of the portrait in use, here the uploaded one.
        compose.onNodeWithText("描述当前立绘").performClick()
        compose.waitForText("黑色长雨衣，领口别着书签。")
        click("关闭")
        compose.onNodeWithText("衣橱").performClick()
        click("删除")
        compose.waitForText("删除立绘「雨衣」？")
        // Two dialog nodes read 删除 by now; the last match is taken as the confirmation button.
        compose.onAllNodes(hasText("删除") and inDialog).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        // Both the stored row and the 雨衣 label must be gone.
        compose.await { stored().isEmpty() && compose.onAllNodesWithText("雨衣").fetchSemanticsNodes().isEmpty() }
        // Deleting the portrait also removes its copied file.
        assertFalse(file.exists())
        click("取消")
        // The fallback skin is shown as 当前：精英0.
        compose.waitForText("当前：精英0")
    }
}
