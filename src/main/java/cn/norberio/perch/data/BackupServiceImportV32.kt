package cn.norberio.perch.data

import cn.norberio.perch.data.local.PerchDatabase

import java.io.File

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** Imports one persona's data files and portrait images from the backup entries into the database and image directory. */
private suspend fun BackupService.importV3(
        database: PerchDatabase,
        persona: Persona,
        entries: Map<String, ByteArray>,
        importedConversationIds: MutableList<String>,
        chatCount: Ref.IntRef,
        memoryCount: Ref.IntRef,
    ) {
        // Every entry key is scoped by this persona's id, so other personas' files are never read
        // here.
        val personaId = persona.id
        val prefix = "personas/$personaId/"

        entries["${prefix}chat_data.json"]?.let { bytes ->
            val json = JSONObject(bytes.toString(Charsets.UTF_8))
            val conversationIds = importChatData(database, json)
            importedConversationIds.addAll(conversationIds)
            // The counters are shared refs so the caller can total across personas.
            chatCount.element += conversationIds.size
        }

        entries["${prefix}memory_data.json"]?.let { bytes ->
            memoryCount.element += importMemoryData(database, JSONObject(bytes.toString(Charsets.UTF_8)))
        }

        entries["${prefix}lore_data.json"]?.let { bytes ->
            importLoreData(database, JSONObject(bytes.toString(Charsets.UTF_8)))
        }

        entries["${prefix}operator_data.json"]?.let { bytes ->
            importOperatorData(database, JSONObject(bytes.toString(Charsets.UTF_8)))
        }

        // Portrait binary files
        val portraitPrefix = "images/portrait/$personaId/"
        entries.entries.filter { it.key.startsWith(portraitPrefix) }.forEach { (path, bytes) ->
            val fileName = path.substringAfterLast('/')
            if (fileName.isBlank() || fileName.contains("..")) return@forEach
            imageStorage.write(File(imageStorage.filesDir, "operator_images/$personaId/$fileName"), bytes)
        }

        // Portrait metadata
        if (entries.keys.any { it.startsWith("images/portrait/$personaId/") }) {
            // Metadata is imported only when this persona has portrait files, so records never
            // point at images missing from the backup.
            entries["${prefix}portrait_data.json"]?.let { bytes ->
                importPortraitMeta(database, personaId, JSONObject(bytes.toString(Charsets.UTF_8)))
            }
        }
    
    }
