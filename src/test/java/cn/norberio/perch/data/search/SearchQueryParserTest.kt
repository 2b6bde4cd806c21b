/*
 * Checks three jobs of SearchQueryParser: splitting a query into required, optional and excluded
 * terms, testing text against a parsed query, and building an escaped LIKE pattern.
 */
package cn.norberio.perch.data.search

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchQueryParserTest {

    @Test
    fun signsSplitTermsIntoRequiredOptionalAndExcluded() {
        // Full-width ＋ and the ideographic space work as a sign and a separator. A sign followed
        // by a space applies to the next term, so ＋ 白 makes 白 required. Repeats of 猫 keep one copy
        // per list, but 猫 stays in both required and optional.
        val q = SearchQueryParser.parse("+猫 -狗　橘色 ＋ 白  猫 猫")
        assertEquals(listOf("猫", "白"), q.required)
        assertEquals(listOf("橘色", "猫"), q.optional)
        assertEquals(listOf("狗"), q.excluded)
        assertFalse(q.truncated)
    }

    @Test
    fun termsPastTheLimitAreDroppedAndFlagged() {
        // With 13 terms the limit of 12 drops t13 and sets truncated.
        val q = SearchQueryParser.parse((1..13).joinToString(" ") { "t$it" })
        assertEquals(12, q.optional.size)
        assertTrue(q.truncated)
    }

    @Test
    fun matchingNeedsAllRequiredOneOptionalAndNoExcluded() {
        val q = SearchQueryParser.parse("+猫 -狗 橘色 白色")
        assertTrue(SearchQueryParser.matches("一只橘色的猫", q))
        assertFalse(SearchQueryParser.matches("一只黑色的猫", q))
        assertFalse(SearchQueryParser.matches("橘色的猫和狗", q))
        // Matching ignores case, so +cat finds CAT.
        assertTrue(SearchQueryParser.matches("CAT", SearchQueryParser.parse("+cat")))
    }

    @Test
    fun likePatternEscapesWildcards() {
        // The input is lowercased and wrapped in %, and each %, _ and backslash gets a backslash
        // before it: 50%_A\b becomes %50\%\_a\\b%.
        assertEquals("%50\\%\\_a\\\\b%", SearchQueryParser.likePattern("50%_A\\b"))
    }
}
