// 替身：世界观图片服务器（WorldviewConfig.BASE_URL 下的路径）。为每个图片路径生成占位 PNG。
package cn.norberio.perch.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * GET 任一 `.png/.webp/.jpg` 路径得到一张纯色占位 PNG，颜色由路径算出；其他路径 404。
 */
internal class ImageServerStub : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (request.method != "GET" || !IMAGE_PATH.matches(path)) {
            return MockResponse.Builder().code(404).body("no stand-in for ${request.method} $path").build()
        }
        // A .webp or .jpg path still gets PNG bytes and an image/png type, so the body never
        // matches a WebP or JPEG extension.
        return MockResponse.Builder()
            .addHeader("Content-Type", "image/png")
            .body(Buffer().write(png(path.hashCode())))
            .build()
    }

    /** 生成 [SIZE]×[SIZE] 的 RGB PNG。 */
    private fun png(rgb: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(SIZE) {
            raw.write(0) // 过滤类型：无
            repeat(SIZE) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
        }
        val idat = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
        val header = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).apply { writeInt(SIZE); writeInt(SIZE); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", idat.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        DataOutputStream(out).apply {
            writeInt(data.size)
            write(type.toByteArray())
            write(data)
            writeInt(crc.value.toInt())
        }
    }

    private companion object {
        val IMAGE_PATH = Regex("""(?i).+\.(png|webp|jpe?g)$""")
        const val SIZE = 16
    }
}
