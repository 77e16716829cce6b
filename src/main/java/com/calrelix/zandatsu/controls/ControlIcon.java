/*
 * Pairs each in-game action with the drawable resource id that draws its button icon; a caller
 * picks a constant and reads getDrawable, or walks getEntries to list every icon in declaration
 * order.
 */
package com.calrelix.zandatsu.controls;

import com.calrelix.zandatsu.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Ícone a exibir em um botão, escolhido pela ação que ele executa no jogo, com o drawable que o
 * desenha.
 */
public enum ControlIcon {
    LIGHT     (R.drawable.ic_btn_light),
    HEAVY     (R.drawable.ic_btn_heavy),
    JUMP      (R.drawable.ic_btn_jump),
    ACTION    (R.drawable.ic_btn_action),
    BLADE     (R.drawable.ic_btn_blade),
    RUN       (R.drawable.ic_btn_run),
    LOCK      (R.drawable.ic_btn_lock),
    SUBWEAPON (R.drawable.ic_btn_subweapon),
    DODGE     (R.drawable.ic_btn_dodge),
    RIPPER    (R.drawable.ic_btn_ripper),
    AUGMENT   (R.drawable.ic_btn_augment),
    ITEM      (R.drawable.ic_btn_item),
    SWAP      (R.drawable.ic_btn_swap),
    CODEC     (R.drawable.ic_btn_codec),
    START     (R.drawable.ic_btn_start),
    CAMERA    (R.drawable.ic_btn_camera),
    MACRO     (R.drawable.ic_btn_macro);

    @NotNull
    public static EnumEntries<ControlIcon> getEntries() {
        return entries;
    }

    /**
     * Built once at class initialization from values(), so the list follows declaration order, and
     * reordering the constants reorders it.
     */
    private static final EnumEntries<ControlIcon> entries = EnumEntriesKt.enumEntries(values());

    /**
     * Android resource id taken from R.drawable, fixed for each constant when it is constructed.
     */
    private final int drawable;

    ControlIcon(int drawable) {
        this.drawable = drawable;
    }

    public final int getDrawable() {
        return drawable;
    }
}
