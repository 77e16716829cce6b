/*
 * Lists the graphics quality presets as plain constants; getEntries returns them in declaration
 * order, with MINIMUM first and ULTRA last.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Predefinição de qualidade gráfica. */
public enum GraphicsPreset {
    MINIMUM,
    LIGHT,
    BALANCED,
    HIGH,
    ULTRA;

    @NotNull
    public static EnumEntries<GraphicsPreset> getEntries() {
        return entries;
    }

    private static final EnumEntries<GraphicsPreset> entries = EnumEntriesKt.enumEntries(values());
}
