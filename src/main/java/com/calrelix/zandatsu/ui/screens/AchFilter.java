/*
 * Three filter choices, ALL, UNLOCKED and LOCKED, exposed through a cached entries list in
 * declaration order.
 */
package com.calrelix.zandatsu.ui.screens;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

enum AchFilter {
    ALL, UNLOCKED, LOCKED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() { return ENTRIES; }
}
