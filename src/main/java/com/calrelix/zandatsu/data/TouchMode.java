/*
 * Names the touch control modes with lowercase string keys; getKey returns the key and getEntries
 * lists AUTO, ON and OFF in declaration order.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Controles de toque: AUTO automático, ON/OFF forçam. */
public enum TouchMode {
    AUTO("auto"),
    ON("on"),
    OFF("off");

    private final String key;

    /**
     * The key is set once here and stays fixed.
     */
    TouchMode(String key) { this.key = key; }

    public final String getKey() {
        return this.key;
    }

    @NotNull
    public static EnumEntries<TouchMode> getEntries() {
        return entries;
    }

    private static final EnumEntries<TouchMode> entries = EnumEntriesKt.enumEntries(values());
}
