/*
 * Orders files lexicographically by name, with uppercase letters sorting before lowercase ones.
 */
package com.calrelix.zandatsu.diag

import java.io.File

internal class ZipSortedByFileName3 : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
