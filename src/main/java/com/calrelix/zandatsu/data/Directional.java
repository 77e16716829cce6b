/*
 * Names the two directional control types with lowercase keys; getKey returns the key and
 * getEntries lists DPAD, then STICK.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Controle direcional: D-pad ou analógico. */
public enum Directional {
    DPAD("dpad"), STICK("stick");

    private final String key;

    /**
     * The key is set once here and never changes.
     */
    Directional(String key) { this.key = key; }

    public final String getKey() {
        return this.key;
    }

    @NotNull
    public static EnumEntries<Directional> getEntries() {
        return entries;
    }

    private static final EnumEntries<Directional> entries = EnumEntriesKt.enumEntries(values());
}
