/*
 * Names each app language with its language tag; getTag gives the tag and getEntries lists the
 * constants in declaration order.
 */
package com.calrelix.zandatsu.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Idioma do app; tag é a etiqueta de idioma (vazia em SYSTEM). */
public enum AppLanguage {
    SYSTEM(""),
    /**
     * Tags are bare two-letter language codes with no region, e.g. PORTUGUESE gives "pt".
     */
    PORTUGUESE("pt"),
    ENGLISH("en"),
    SPANISH("es");

    private final String tag;

    public final String getTag() {
        return this.tag;
    }

    AppLanguage(String tag) {
        this.tag = tag;
    }

    @NotNull
    public static EnumEntries<AppLanguage> getEntries() {
        return entries;
    }

    private static final EnumEntries<AppLanguage> entries = EnumEntriesKt.enumEntries(values());
}
