/*
 * Holds fixed identifier, size and SHA-1 constants, plus the list of expected content paths, each
 * marked required or optional and as a file or a directory.
 */
package com.calrelix.zandatsu.data

object BaseRom {

    const val TITLE_ID = 1263405066L
    const val MEDIA_ID_US = 1824621201L
    const val XEX_SIZE = 7_446_528L
    const val XEX_SHA1_US = "2dffd4d46e727d4a64c331d54251c4d9a0a26edf"

    /**
     * directory defaults to false, so entries given only a path and a flag are plain files.
     */
    data class Entry(val path: String, val required: Boolean, val directory: Boolean = false)

    val FILES = listOf(
        Entry("media/data000.cpk", true),
        Entry("media/data001.cpk", true),
        Entry("media/sound/stream.cpk", true),
        Entry("media/sound/streamEnglish(US).cpk", true),
        Entry("media/sound/Init.bnk", true),
        Entry("media/movie", required = true, directory = true),
        Entry("media/movie_ui", required = false, directory = true)
    )
}
