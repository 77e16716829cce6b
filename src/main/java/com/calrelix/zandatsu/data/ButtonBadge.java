/*
 * Names each gamepad badge family with a lowercase string key; getKey returns it and getEntries
 * lists the constants in declaration order.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Família do selo de gamepad mostrado nos botões; NONE desliga o selo. */
public enum ButtonBadge {
    /**
     * Keys match the lowercased name, e.g. PLAYSTATION gives "playstation", yet they are stored
     * apart from name().
     */
    XBOX("xbox"),
    PLAYSTATION("playstation"),
    NINTENDO("nintendo"),
    NONE("none");

    private final String key;

    public final String getKey() {
        return this.key;
    }

    ButtonBadge(String key) {
        this.key = key;
    }

    @NotNull
    public static EnumEntries<ButtonBadge> getEntries() {
        return entries;
    }

    private static final EnumEntries<ButtonBadge> entries = EnumEntriesKt.enumEntries(values());
}
