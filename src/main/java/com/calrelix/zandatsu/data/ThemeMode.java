/*
 * Names the two interface themes with string keys; getKey returns the key and getEntries lists
 * GAME, then MATERIAL_YOU.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Tema da interface: GAME ou MATERIAL_YOU (cores dinâmicas do Material You). */
public enum ThemeMode {
    GAME("game"),
    /**
     * The key is lowercase with an underscore, so MATERIAL_YOU gives "material_you".
     */
    MATERIAL_YOU("material_you");

    private final String key;

    public final String getKey() {
        return this.key;
    }

    ThemeMode(String key) {
        this.key = key;
    }

    @NotNull
    public static EnumEntries<ThemeMode> getEntries() {
        return entries;
    }

    private static final EnumEntries<ThemeMode> entries = EnumEntriesKt.enumEntries(values());
}
