package com.calrelix.zandatsu.drivers

import com.calrelix.zandatsu.data.Http

/** Repositório público de onde vêm os drivers. Todos expõem GitHub Releases. */
data class DriverSource(
    val owner: String,
    val repo: String,
    val label: String,
    val short: String = owner,
    /**
     * Se não-null, filtra os assets pelo nome.
     */
    val assetFilter: Regex? = null,
) {
    /**
     * This asks GitHub for at most 20 releases per page.
     */
    val apiUrl: String get() = "${Http.releasesApi}/repos/$owner/$repo/releases?per_page=20"
    val pageUrl: String get() = "https://github.com/$owner/$repo/releases"
}
