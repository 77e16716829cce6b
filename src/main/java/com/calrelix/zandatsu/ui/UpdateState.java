/*
 * Names the stages of an update check: idle, checking, and three possible outcomes.
 */
package com.calrelix.zandatsu.ui;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum UpdateState {
    IDLE, CHECKING, UP_TO_DATE, AVAILABLE, FAILED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() { return ENTRIES; }
}
