/*
 * Holds provider drafts in one in-memory map that every caller shares, keyed by string; put
 * overwrites any draft already under that key, and get returns null after clear.
 */
package cn.norberio.perch.ui.settings

internal object ProviderDraftStore {
    private val drafts = mutableMapOf<String, Draft>()

    fun get(key: String): Draft? = drafts[key]

    fun put(key: String, draft: Draft) {
        drafts[key] = draft
    }

    fun clear(key: String) {
        drafts.remove(key)
    }

    data class Draft(
        val vendorId: String,
        val displayName: String,
        val baseUrl: String,
        val model: String,
        val apiKey: String,
        val thinkingEnabled: Boolean,
        val thinkingLevel: String,
        val thinkingBudget: String,
        val maxOutputTokens: String,
    )
}
