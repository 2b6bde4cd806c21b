/*
 * Carries an import's outcome: item counts, two imported flags, and custom tallies defaulting to
 * zero.
 */
package cn.norberio.perch.data

data class ImportResult(val personaCount: Int, val chatCount: Int, val memoryCharacterCount: Int, val settingImported: Boolean, val providerImported: Boolean, val customAdded: Int = 0, val customSkipped: Int = 0)
