package com.calrelix.zandatsu.controls;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Família de gamepad a que o layout se assemelha. */
public enum PadFamily {
    /**
     * Same three names as ButtonBadge's families, but with no NONE and no key strings.
     */
    XBOX,
    PLAYSTATION,
    NINTENDO;

    @NotNull
    public static EnumEntries<PadFamily> getEntries() {
        return entries;
    }

    private static final EnumEntries<PadFamily> entries = EnumEntriesKt.enumEntries(values());
}
