/*
 * Ranks files by their last path segment only, using natural string order.
 */
package com.calrelix.zandatsu.diag

import java.io.File

internal class ZipSortedByFileName4 : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
