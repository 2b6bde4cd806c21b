/*
 * Loads bundled asset text as UTF-8 on the given dispatcher and reports any error as a failed
 * Result.
 */
package cn.norberio.perch.data

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * 应用内置文档（assets 下的 Markdown）的读取。
 */
class DocRepository(
    private val context: Context,
    private val io: CoroutineDispatcher,
) {
    /** 按 assets 内文件名读出全文（UTF-8）；文件缺失或读失败时为 failure。 */
    suspend fun load(assetName: String): Result<String> = withContext(io) {
        runCatching {
            // The whole asset is read into memory before decoding, and use closes the stream.
            context.assets.open(assetName).use { it.readBytes().toString(Charsets.UTF_8) }
        }
    }
}
