/*
 * Orders files by name only, so their parent directories never affect the order.
 */
package com.calrelix.zandatsu.diag

import java.io.File

internal class ZipLambdaSortedByFileName : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
