/*
 * Names each on-screen control style with a lowercase string key; getKey returns the key and
 * getEntries lists the constants in declaration order.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Estilo visual dos controles na tela. */
public enum ControlStyle {
    GAME("game"),
    SCIFI("scifi"),
    XBOX("xbox"),
    PLAYSTATION("playstation"),
    NINTENDO("nintendo");

    private final String key;

    /** Estilos "iconizados": GAME e SCIFI. */
    public final boolean getIconic() {
        // Compares identity against two constants, so XBOX, PLAYSTATION and NINTENDO return false,
        // and a new style stays non-iconic unless it is added here.
        return this == GAME || this == SCIFI;
    }

    public final String getKey() {
        return this.key;
    }

    ControlStyle(String key) {
        this.key = key;
    }

    @NotNull
    public static EnumEntries<ControlStyle> getEntries() {
        return entries;
    }

    private static final EnumEntries<ControlStyle> entries = EnumEntriesKt.enumEntries(values());
}
