/*
 * Writes the chosen personas and shared data categories into a zip archive at the given Uri on the
 * IO dispatcher. Files are first collected in memory as path-to-bytes entries, then an index built
 * from them is written as backup.json, followed by every entry. The result labels the backup as
 * complete or custom.
 */
package cn.norberio.perch.data

import android.net.Uri
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BackupService.export(
    selection: BackupSelection,
    uri: Uri
): ExportResult = withContext(Dispatchers.IO) {
    // Insertion order is kept, so zip entries come out in the order they were built, and a
    // repeated path replaces the earlier bytes.
    val entries = linkedMapOf<String, ByteArray>()
    val personas = PersonaStore.all.value.filter {
        selection.complete || it.id in selection.personaIds
    }
    // A complete backup may go on with no personas; a custom one must match at least one.
    check(personas.isNotEmpty() || selection.complete) { "请至少选择一个人格。" }

    personas.forEach { persona ->
        withPersonaDb(persona) { db ->
            buildPersonaFiles(db, persona, selection, entries)
        }
    }
    if ("custom" in selection.categories) buildCustomFiles(entries)
    if ("provider" in selection.categories) {
        entries["shared/provider_data.json"] = buildProviderData().toByteArray(Charsets.UTF_8)
    }
    if ("token" in selection.categories) {
        entries["shared/token_usage_data.json"] = buildTokenUsageData().toByteArray(Charsets.UTF_8)
    }
    if ("settings" in selection.categories) {
        entries["settings_data.json"] = buildSettingsData().toByteArray(Charsets.UTF_8)
    }
    check(entries.isNotEmpty()) { "没有可导出的数据。" }

    // The index is built from the final entry map, so it reflects only what will be written.
    val index = buildIndex(personas, selection, entries)
    val stream = context.contentResolver.openOutputStream(uri, "w")
        ?: throw IllegalStateException("无法写入导出文件。")
    stream.use { out ->
        ZipOutputStream(out).use { zip ->
            writeEntry(zip, "backup.json", index.toByteArray(Charsets.UTF_8))
            entries.forEach { (path, bytes) -> writeEntry(zip, path, bytes) }
        }
    }
    ExportResult(listOf(if (selection.complete) "完整备份" else "自定义备份"))
}
