package com.calrelix.zandatsu.update

data class UpdateInfo(
    val version: String,
    val title: String,
    val changelogPt: String,
    val changelogEn: String,
    val changelogEs: String,
    val pageUrl: String,
    val apkUrl: String?,
    val apkSize: Long
) {

    /**
     * Blank Portuguese or Spanish text falls back to English. English, used for any other code,
     * falls back to Portuguese.
     */
    fun changelog(language: String): String = when (language) {
        "pt" -> changelogPt.ifBlank { changelogEn }
        "es" -> changelogEs.ifBlank { changelogEn }
        else -> changelogEn.ifBlank { changelogPt }
    }
}
