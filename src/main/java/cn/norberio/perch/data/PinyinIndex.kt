package cn.norberio.perch.data

import android.content.res.AssetManager
import java.text.Collator
import java.util.Locale

/**
 * 把名字归到拼音首字母桶。优先级:
 *   1. 个别名字的人为指定([NAME_OVERRIDES]);
 *   2. 首字是 ASCII 字母 → 直接出那个字母(大写);
 *   3. 首字是汉字 → 查拼音首字母表([TABLE_ASSET]);
 *   4. 其他 → [OTHER] 桶,排在 Z 之后。
 *
 * [compareNames] 组内排序用 [Locale.CHINA] 的 [Collator]。
 */
class PinyinIndex(assets: AssetManager) {
    private val collator = Collator.getInstance(Locale.CHINA).apply {
        strength = Collator.PRIMARY // 忽略大小写
    }

    // 首字母表,惰性加载一次后常驻。
    private val table: String by lazy {
        assets.open(TABLE_ASSET).bufferedReader().use { it.readText() }
    }

    /** 名字的字母桶,[A-Z] 或 [OTHER]。大小写归一到大写。 */
    fun initialOf(name: String): String {
        val trimmed = name.trim()
        // Overrides are matched on the trimmed whole name and win over every letter rule.
        NAME_OVERRIDES[trimmed]?.let { return it }
        // An empty or all-blank name goes to OTHER.
        val first = trimmed.firstOrNull() ?: return OTHER
        val code = first.code
        return when {
            code in 'A'.code..'Z'.code -> first.toString()
            code in 'a'.code..'z'.code -> first.uppercaseChar().toString()
            // U+3007 "〇" 和 "零" 一样归 [L]。
            code == 0x3007 -> "L"
            code < ASCII_LIMIT -> OTHER // 标点 / 数字等 ASCII 非字母 → "#"
            else -> {
                // 表外的码点(包括 U+4E00 以下)下标越界,归 OTHER。
                val idx = code - TABLE_BASE
                // Code points between 128 and U+4E00 give a negative idx, and points past the
                // table end overflow it; both fall to OTHER instead of throwing.
                if (idx in table.indices) {
                    val letter = table[idx]
                    // Table entries that are not A-Z, such as a filler for a character with no
                    // reading, also land in OTHER.
                    if (letter in 'A'..'Z') letter.toString() else OTHER
                } else OTHER
            }
        }
    }

    /**
     * 按 (首字母桶, 拼音) 升序比较:字母桶先 A–Z 后 OTHER("#" 永远最后);同桶内按 Collator 比。
     */
    fun compareNames(left: String, right: String): Int {
        val ia = initialOf(left)
        val ib = initialOf(right)
        if (ia != ib) {
            val ra = rankOf(ia)
            val rb = rankOf(ib)
            // Ranks are 0..26, so the subtraction cannot overflow. For example, "#" minus "A"
            // gives 26 - 0 = 26, which keeps "#" last.
            return ra - rb
        }
        // Trim here so the sort agrees with the trimmed bucketing.
        val cmp = collator.compare(left.trim(), right.trim())
        if (cmp != 0) return cmp
        // Collator 的 PRIMARY 会把大小写当同级。tie-break 用原字符串字典序给个稳定顺序。
        return left.compareTo(right)
    }

    /**
     * OTHER ranks as 26, one past Z at 25.
     */
    private fun rankOf(letter: String): Int = if (letter == OTHER) ALPHABET.length else ALPHABET.indexOf(letter[0])

    private companion object {
        const val OTHER = "#"
        const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

        /** 首字是多音字的个别名字,整名直接指定字母桶。 */
        val NAME_OVERRIDES = mapOf(
            "\u4ec7\u767d" to "Q",
            "\u5080\u5f71" to "K",
            "\u91cd\u5cb3" to "C",
        )

        /** 拼音首字母表资源:第 i 个字符是码点 U+4E00+i 的首字母。 */
        const val TABLE_ASSET = "pinyin_initials.txt"

        /** 表第一项对应的码点(U+4E00)。 */
        const val TABLE_BASE = 0x4E00

        /** 小于它的码点按 ASCII 处理,不查表。 */
        const val ASCII_LIMIT = 128
    }
}
