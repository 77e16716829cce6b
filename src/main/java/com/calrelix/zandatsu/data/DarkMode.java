/*
 * Names the light, dark and system appearance choices with lowercase string keys; getKey returns
 * the key and getEntries the constants in declaration order.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Modo claro/escuro/sistema. */
public enum DarkMode {
    /**
     * SYSTEM is declared first, so it is entry zero of getEntries.
     */
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    private final String key;

    public final String getKey() {
        return this.key;
    }

    DarkMode(String key) {
        this.key = key;
    }

    @NotNull
    public static EnumEntries<DarkMode> getEntries() {
        return entries;
    }

    private static final EnumEntries<DarkMode> entries = EnumEntriesKt.enumEntries(values());
}
