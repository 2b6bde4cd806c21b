/*
 * Turns raw card bytes into a ParsedCardResult. Input starting with the eight-byte PNG prefix is
 * walked chunk by chunk for a tEXt chunk keyed chara, whose Base64 payload decodes to JSON. Any
 * other input is read as UTF-8 JSON text. Both paths meet in parseCardJson, which reads fields
 * from a nested data object or else the root. Any failure along the way yields null rather than an
 * exception.
 */
package cn.norberio.perch.data

import android.util.Base64
import org.json.JSONObject

/**
 * SillyTavern 角色卡解析：支持 PNG（chara tEXt 块）与 JSON。
 * 只提取文字卡字段，不解析或保存图片实体。
 */
object CharacterCardParser {
    /**
     * Compared against the input start; its size is also where chunk walking begins.
     */
    private val PNG_SIGNATURE =
        byteArrayOf(
            0x89.toByte(),
            0x50,
            0x4E,
            0x47,
            0x0D,
            0x0A,
            0x1A,
            0x0A,
        )
    private const val IEND_CHUNK = "IEND"
    private const val TEXT_CHUNK = "tEXt"
    private const val CHARA_KEYWORD = "chara"

    fun parse(bytes: ByteArray): ParsedCardResult? {
        val isPng = startsWith(bytes, PNG_SIGNATURE)
        val json: String? = if (isPng) extractCharaFromPng(bytes) else decodeText(bytes)
        if (json == null) return null
        val card = parseCardJson(json) ?: return null
        return ParsedCardResult(card, format = if (isPng) "tavern_png" else "tavern_json")
    }

    private fun decodeText(bytes: ByteArray): String? {
        val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        return text.ifBlank { null }
    }

    private fun parseCardJson(json: String): ParsedCard? {
        return try {
            // 自动识别：若含 data 对象则取 data，否则从根对象解析
            val root = JSONObject(json)
            val data = root.optJSONObject("data") ?: root
            val name = data.optString("name").trim()
            // A card without a non-blank name is rejected; other missing fields come back from
            // optString as empty strings.
            if (name.isEmpty()) return null
            ParsedCard(
                name = name,
                description = data.optString("description"),
                personality = data.optString("personality"),
                scenario = data.optString("scenario"),
                firstMessage = data.optString("first_mes"),
                exampleDialogue = data.optString("mes_example"),
            )
        } catch (e: Exception) {
            null
        }
    }

    /** 遍历 PNG 块提取 chara 字段并 Base64 解码为 JSON 文本。 */
    private fun extractCharaFromPng(bytes: ByteArray): String? {
        var offset = PNG_SIGNATURE.size
        // Each chunk needs at least 12 bytes: 4 for length, 4 for type and 4 for CRC. For example,
        // a 10-byte tEXt payload at offset 8 has its data at 16..25 and its CRC at 26..29, so the
        // next chunk starts at 30.
        while (offset + 12 <= bytes.size) {
            val length = readInt32BigEndian(bytes, offset)
            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            val dataStart = offset + 8
            // A length read with the high bit set is negative, and a chunk overrunning the array
            // is invalid; both abort the whole walk with null.
            if (length < 0 || dataStart + length + 4 > bytes.size) return null

            if (type == TEXT_CHUNK) {
                val zero = indexOfNul(bytes, dataStart, dataStart + length)
                // zero > dataStart demands a non-empty keyword; a missing NUL gives -1 and the
                // chunk is skipped.
                if (zero > dataStart) {
                    val keyword = String(bytes, dataStart, zero - dataStart, Charsets.ISO_8859_1)
                    if (keyword == CHARA_KEYWORD) {
                        val b64 = String(
                            bytes,
                            zero + 1,
                            dataStart + length - zero - 1,
                            Charsets.ISO_8859_1,
                        )
                        // Invalid Base64 yields null instead of throwing.
                        return runCatching {
                            String(
                                Base64.decode(b64, Base64.DEFAULT),
                                Charsets.UTF_8,
                            )
                        }.getOrNull()
                    }
                }
            }
            if (type == IEND_CHUNK) return null
            offset = dataStart + length + 4 // 跳过 CRC
        }
        return null
    }

    private fun readInt32BigEndian(bytes: ByteArray, offset: Int): Int = ((bytes[offset].toInt() and 0xFF) shl 24) or ((bytes[offset + 1].toInt() and 0xFF) shl 16) or ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)

    private fun indexOfNul(bytes: ByteArray, from: Int, end: Int): Int {
        for (i in from until end) if (bytes[i] == 0.toByte()) return i
        return -1
    }

    private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean {
        if (bytes.size < prefix.size) return false
        return prefix.indices.all { bytes[it] == prefix[it] }
    }
}
