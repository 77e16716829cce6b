/*
 * Compares files by name string alone, ignoring the path; equal names compare as 0.
 */
package com.calrelix.zandatsu.diag

import java.io.File

internal class ZipSortedByFileName2 : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
