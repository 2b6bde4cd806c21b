package cn.norberio.perch.data

import android.content.Context
import java.io.File
import kotlin.io.deleteRecursively

/**
 * 人格私有存储的生命周期管理。
 *
 * 每个人格的私有数据分散在三处：数据库文件（ [Persona.dbFile] ）、私有文件区
 * （`filesDir/persona_{id}/`）、缓存区（`cacheDir/persona_{id}/`）。
 *
 * 本类只创建目录、删除整个人格的存储。
 */
class PersonaStorage(
    private val context: Context,
) {
    /**
     * 确保 [persona] 的 `filesDir` / `cacheDir` 两个区域目录存在。
     * 幂等（目录已存在时 `mkdirs()` 返回 `false`，不视为失败）。
     */
    fun ensureDirs(persona: Persona) {
        filesDir(persona).mkdirs()
        cacheDir(persona).mkdirs()
    }

    /**
     * 删除 [persona] 的全部私有存储：数据库文件 + `filesDir` 整棵子树 + `cacheDir` 整棵子树。
     */
    fun purge(persona: Persona) {
        // 数据库文件及其附属的日志文件（deleteDatabase 一并清除）。
        context.deleteDatabase(persona.dbFile)
        // filesDir 内的私有文件区子树。
        filesDir(persona).deleteRecursively()
        // cacheDir 内的缓存区子树。
        cacheDir(persona).deleteRecursively()
    }

    /**
     * The directory name embeds the persona ID, so IDs must stay filename-safe. The ID pattern
     * enforces this for new personas.
     */
    private fun filesDir(persona: Persona): File = File(context.filesDir, "persona_${persona.id}")

    private fun cacheDir(persona: Persona): File = File(context.cacheDir, "persona_${persona.id}")
}
