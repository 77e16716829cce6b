/*
 * Four levels, OK, INFO, WARN and ERROR in declaration order, with a cached entries list.
 */
package com.calrelix.zandatsu.ui.components;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum Level {
    OK, INFO, WARN, ERROR;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() { return ENTRIES; }
}
