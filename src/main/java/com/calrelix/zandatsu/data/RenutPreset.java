package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Predefinição de qualidade do Renut, do mais leve ao mais pesado. */
public enum RenutPreset {
    /**
     * Ordinal and compareTo follow lightest to heaviest, so a new level belongs at its weight
     * position.
     */
    MINIMUM,
    LOW,
    MEDIUM,
    HIGH,
    ULTRA;

    @NotNull
    public static EnumEntries<RenutPreset> getEntries() {
        return entries;
    }

    private static final EnumEntries<RenutPreset> entries = EnumEntriesKt.enumEntries(values());
}
