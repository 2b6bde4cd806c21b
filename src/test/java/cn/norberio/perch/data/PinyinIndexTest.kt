/*
 * Both tests use the application's real asset manager, so the expected letters, order and hits
 * follow the bundled tables.
 */
package cn.norberio.perch.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The bundled assets read through the app's own readers: pinyin buckets and dictionary hits. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PinyinIndexTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun bucketsAndOrderFollowTheInitialsTable() {
        val index = PinyinIndex(context.assets)
        val names = listOf("9号", "赤鸢", "岚汐", "白砚", "仇白", "墨棘", "青禾", "amiya")
        // A name starting with a digit falls into #, and a Latin name keeps its own uppercase
        // initial.
        assertEquals(listOf("#", "C", "L", "B", "Q", "M", "Q", "A"), names.map(index::initialOf))
        // Buckets sort alphabetically with # last. 青禾 is removed so that 仇白 is the only Q name,
        // and the expected order does not depend on ties inside a bucket.
        assertEquals(
            listOf("amiya", "白砚", "赤鸢", "岚汐", "墨棘", "仇白", "9号"),
            (names - "青禾").sortedWith(index::compareNames),
        )
    }

    @Test
    fun dictionaryMatchesNamesYearsAndLoneCharactersOnlyAtBoundaries() = runBlocking {
        val dict = DictionaryRepository(context, Dispatchers.IO)
        dict.warmUp()
        val hits = dict.search("在潮汐镇遇到灰笛，聊起1096年的那晚")
        // Hits follow the repository's order, not their position in the text, because 潮汐镇 comes
        // before 灰笛 in the query. The year 1096年 hits the 1096年秋 entry.
        assertEquals(listOf("灰笛", "潮汐镇", "1096年秋"), hits.map { it.title })
        assertEquals("潮汐镇的守灯人，认识岚汐一家。", hits.first().excerpt)
        // The lone character 潮 matches only when it stands apart, as here before a space. Inside
        // 潮汐镇 in the search above it gave no hit.
        assertEquals(listOf("潮"), dict.search("潮 来了").map { it.title })
    }
}
