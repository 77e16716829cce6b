/*
 * Names the game screen orientation choices with lowercase string keys; getKey returns the key and
 * getEntries lists the constants in declaration order.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Orientação da tela do jogo. */
public enum GameOrientation {
    /**
     * Keys equal the lowercased constant names, e.g. LANDSCAPE gives "landscape".
     */
    LANDSCAPE("landscape"),
    PORTRAIT("portrait"),
    AUTO("auto");

    private final String key;

    public final String getKey() {
        return this.key;
    }

    GameOrientation(String key) {
        this.key = key;
    }

    @NotNull
    public static EnumEntries<GameOrientation> getEntries() {
        return entries;
    }

    private static final EnumEntries<GameOrientation> entries = EnumEntriesKt.enumEntries(values());
}
