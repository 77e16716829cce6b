/*
 * Lists the Vulkan driver kinds as plain constants without data; getEntries returns them in
 * declaration order, with TURNIP first and OTHER last.
 */
package com.calrelix.zandatsu.drivers;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Tipo de driver Vulkan. */
public enum DriverKind {
    TURNIP,
    RADV,
    PANVK,
    OTHER;

    @NotNull
    public static EnumEntries<DriverKind> getEntries() {
        return entries;
    }

    private static final EnumEntries<DriverKind> entries = EnumEntriesKt.enumEntries(values());
}
