/*
 * Maps custom operator ids to portrait files under the app's filesDir. The actual compressing,
 * writing, reading and deleting is handed to ImageStorage. Two layouts live side by side: a single
 * file custom_operators/{id}.webp, and a per-id directory holding any number of .webp files.
 * Stored values are "local:" followed by the path relative to filesDir. Id-based methods check
 * isValidId first, while the path-based read and delete methods reject only empty paths or paths
 * containing "..".
 */
package cn.norberio.perch.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher

/**
 * 自定义干员立绘的「存储路径」与 [ImageStorage] 适配层。
 *
 * 每个干员一个独立目录 `filesDir/custom_operators/{id}/`，新选的立绘写入该目录；
 * 持久化字段统一使用 `local:` 前缀的相对路径。
 */
class CustomOperatorFiles(
    private val context: Context,
    private val io: CoroutineDispatcher,
    private val images: ImageStorage,
) {
    companion object {
        const val LOCAL_PREFIX = "local:"

        /** id 字符白名单 */
        private val ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,32}$")

        /** 自定义干员立绘文件名白名单：[A-Za-z0-9_-] + .webp */
        private val FILE_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}\\.webp$")
    }

    /**
     * The regex alone already rules out blank ids and '/', '\\' or '.', and caps the length at 32.
     * So "amiya_01" passes, while "../x" or an id of 33 characters fails.
     */
    fun isValidId(entityId: String): Boolean =
        entityId.isNotBlank()
            && !entityId.any { it == '/' || it == '\\' || it == '.' }
            && ID_PATTERN.matches(entityId)

    /** 与 filesDir 的相对路径：`custom_operators/{id}.webp` */
    fun relativePath(entityId: String): String =
        "custom_operators/$entityId.webp"

    /** 持久化字段值：`local:custom_operators/{id}.webp` */
    fun storagePath(entityId: String): String = "$LOCAL_PREFIX${relativePath(entityId)}"

    /** 该干员的单文件立绘 */
    fun fileFor(entityId: String): File = File(context.filesDir, relativePath(entityId))

    /** 该干员所在目录 */
    fun dirFor(entityId: String): File =
        File(context.filesDir, "custom_operators/$entityId")

    /** 是否已经有立绘文件 */
    fun exists(entityId: String): Boolean = fileFor(entityId).isFile

    /** 用户新选一张图：解码+压缩到该干员目录，返回 `local:` 相对路径；失败返 null */
    suspend fun saveNewPortrait(entityId: String, uri: Uri): String? {
        if (!isValidId(entityId)) return null
        val bytes = images.compressToWebp(uri) ?: return null
        // A random UUID name means each save creates a new file and leaves older ones in place.
        // They go away only through deleteByStoragePath or deleteAll. The UUID form, with 36
        // characters including hyphens, also fits FILE_PATTERN.
        val target = File(dirFor(entityId), "${UUID.randomUUID()}.webp")
        val ok = images.write(target, bytes)
        if (!ok) return null
        val abs = target.absolutePath
        // The target is always under filesDir, so this strips ".../files/" and yields
        // "custom_operators/{id}/{uuid}.webp".
        val rel = abs.removePrefix("${context.filesDir.absolutePath}/")
        return "$LOCAL_PREFIX$rel"
    }

    /** 直接写入字节到该干员目录下的指定文件 */
    suspend fun writePortraitBytes(entityId: String, fileName: String, bytes: ByteArray): String? {
        // fileName is limited to word characters and hyphens plus ".webp", so it cannot contain a
        // separator and point outside the id's directory.
        if (!isValidId(entityId) || !FILE_PATTERN.matches(fileName)) return null
        val target = File(dirFor(entityId), fileName)
        val ok = images.write(target, bytes)
        if (!ok) return null
        val abs = target.absolutePath
        val rel = abs.removePrefix("${context.filesDir.absolutePath}/")
        return "$LOCAL_PREFIX$rel"
    }

    /** [storagePath] → 字节 */
    fun readByStoragePath(path: String): ByteArray? {
        // removePrefix leaves the string unchanged when "local:" is absent, so bare relative paths
        // are accepted too.
        val rel = path.removePrefix(LOCAL_PREFIX)
        if (rel.isEmpty() || rel.contains("..")) return null
        return images.read(File(context.filesDir, rel))
    }

    /** [storagePath] → 删单个文件 */
    fun deleteByStoragePath(path: String) {
        val rel = path.removePrefix(LOCAL_PREFIX)
        if (rel.isEmpty() || rel.contains("..")) return
        images.delete(File(context.filesDir, rel))
    }

    /** 删除该干员**整个目录** */
    fun deleteAll(entityId: String) {
        if (!isValidId(entityId)) return
        // Errors from the recursive delete are swallowed, and a partial failure is ignored. The
        // single file sits beside the directory, not inside it, so it needs its own delete.
        runCatching { dirFor(entityId).deleteRecursively() }
        // 同时删除 custom_operators/{id}.webp 单文件
        images.delete(fileFor(entityId))
    }

    // ── 单文件布局（custom_operators/{id}.webp） ──
    suspend fun saveFromUri(entityId: String, uri: Uri): Boolean {
        // In this layout each save overwrites the same fixed file and reports only success. The
        // caller builds the stored value with storagePath.
        if (!isValidId(entityId)) return false
        val bytes = images.compressToWebp(uri) ?: return false
        val target = fileFor(entityId)
        return images.write(target, bytes)
    }

    suspend fun writeBytes(entityId: String, bytes: ByteArray): Boolean {
        if (!isValidId(entityId)) return false
        return images.write(fileFor(entityId), bytes)
    }

    /**
     * Returns null for an invalid id as well as whatever ImageStorage.read returns for a missing
     * file.
     */
    fun readBytes(entityId: String): ByteArray? {
        if (!isValidId(entityId)) return null
        return images.read(fileFor(entityId))
    }

    fun delete(entityId: String) {
        if (!isValidId(entityId)) return
        images.delete(fileFor(entityId))
    }
}
