/*
 * Tests the update check's two helpers: isNewer, which compares release names by their numbers and
 * then by a suffix, and splitChangelog, which splits release notes into Portuguese, English and
 * Spanish parts, returned in that order.
 */
package com.calrelix.zandatsu.update

import com.calrelix.zandatsu.update.UpdateChecker.isNewer
import com.calrelix.zandatsu.update.UpdateChecker.splitChangelog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The update check's rules: which release is newer, and the notes per language. */
class UpdateCheckerTest {
    @Test
    fun isNewerComparesNumbersThenTheSuffix() {
        assertTrue(isNewer("1.4.2", "1.4.1"))
        assertTrue(isNewer("1.10", "1.9.9"))
        assertTrue(isNewer("2.x", "1.9"))
        assertFalse(isNewer("1.4.1", "1.4.1"))
        // Equal numbers with a shorter name are not newer.
        assertFalse(isNewer("1.4", "1.4.0"))
        assertFalse(isNewer("1.3.9", "1.4"))
        assertTrue(isNewer("1.4.1", "1.4.1-beta"))
        assertFalse(isNewer("1.4.1-beta", "1.4.1"))
        // Suffixed releases are not ranked against each other, so rc2 does not beat rc1.
        assertFalse(isNewer("1.4.1-rc2", "1.4.1-rc1"))
    }

    @Test
    fun splitChangelogByLanguageHeadings() {
        val body = "Intro before any language.\n## Português\n- mais rápido\n### Detalhes\nx\n# English\n- faster\n## Español\n- más rápido\n"
        // Text before the first language heading is dropped, and a deeper "###" heading stays
        // inside its section.
        assertEquals(Triple("- mais rápido\n### Detalhes\nx", "- faster", "- más rápido"), splitChangelog(body))
        // Without language headings, the trimmed body goes to all three languages.
        assertEquals(Triple("Just notes.", "Just notes.", "Just notes."), splitChangelog("  Just notes.\n"))
    }
}
