/*
 * Turns a picked image into size-capped WebP bytes, and reads, writes and deletes files.
 * compressToWebp reads the Uri on the io dispatcher, decodes it subsampled, scales it down and
 * compresses it. The file helpers run on the caller's thread.
 */
package cn.norberio.perch.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * 应用私有目录下的图片存取：把用户选的图解码、缩小并压成 WebP，按文件读写删除。
 *
 * 路径由调用方决定（通常在 [filesDir] 之下）；读写失败一律返回 false / null，不抛出。
 */
class ImageStorage(
    private val context: Context,
    private val io: CoroutineDispatcher,
) {
    /** 应用私有文件目录，存储路径都相对于它。 */
    val filesDir: File get() = context.filesDir

    /** 读取 [uri] 指向的图片，长边缩到 [MAX_EDGE] 以内后压成 WebP；读不到或解不出返回 null。 */
    suspend fun compressToWebp(uri: Uri): ByteArray? = withContext(io) {
        runCatching {
            // If the provider gives no stream, openInputStream yields null and the call ends with
            // null.
            val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@runCatching null
            // Bounds first, so a huge photo is decoded at a power-of-two fraction of its size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            var sample = 1
            // Halves until one more halving would drop the long edge below MAX_EDGE; a 6000×4000
            // photo stops at sample 2 and decodes to about 3000×2000. If the bounds decode failed,
            // outWidth is -1, the loop does not run, and an undecodable image makes the full
            // decode below return null.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, options) ?: return@runCatching null
            // Continuing the example, scale is 2048/3000, giving 2048×1365; an image already
            // within MAX_EDGE has scale of at least 1 and is kept as is, never enlarged.
            val scale = MAX_EDGE.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                bitmap
            }
            val out = ByteArrayOutputStream()
            // WEBP_LOSSY exists from API 30; older systems only have the (lossy) WEBP format.
            val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bitmap.CompressFormat.WEBP_LOSSY
            } else {
                @Suppress("DEPRECATION")
                Bitmap.CompressFormat.WEBP
            }
            // A false result from compress is reported as null; runCatching also turns any thrown
            // error, out-of-memory included, into null.
            if (!scaled.compress(format, QUALITY, out)) return@runCatching null
            out.toByteArray()
        }.getOrNull()
    }

    /** 写入字节（必要时建父目录）；成功返回 true。 */
    fun write(file: File, bytes: ByteArray): Boolean = runCatching {
        // The result of mkdirs is not checked; if the directory is still missing, the write below
        // throws and the method returns false.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        true
    }.getOrDefault(false)

    /** 读出文件字节；不存在或读失败返回 null。 */
    fun read(file: File): ByteArray? =
        runCatching { if (file.isFile) file.readBytes() else null }.getOrNull()

    /** 删除文件；不存在时什么都不做。 */
    fun delete(file: File) {
        runCatching { file.delete() }
    }

    private companion object {
        /** 压缩后图片的最长边（像素）。 */
        const val MAX_EDGE = 2048

        /** WebP 有损压缩质量。 */
        const val QUALITY = 90
    }
}
