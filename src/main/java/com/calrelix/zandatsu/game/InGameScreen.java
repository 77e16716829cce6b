/*
 * Lists the three overlay states, CLOSED, MENU and EDITOR, with a cached Kotlin-style entries
 * list.
 */
package com.calrelix.zandatsu.game;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum InGameScreen {
    CLOSED, MENU, EDITOR;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() { return ENTRIES; }
}
