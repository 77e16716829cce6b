/*
 * Sorts files by plain name, case-sensitively: "Z.txt" precedes "a.txt".
 */
package com.calrelix.zandatsu.diag

import java.io.File

internal class ZipSortedByFileName1 : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
