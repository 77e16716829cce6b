package org.libsdl.app;

/**
 * The virtual game pad that the touch controls drive: one SDL joystick with the handheld's device
 * id, fed through SDL's joystick entry points. Buttons are Android key codes (KEYCODE_BUTTON_A,
 * KEYCODE_DPAD_UP, ...); axes 0-3 are the two sticks (-1..1) and 4-5 the triggers (-1 released,
 * 1 pressed). Nothing is sent while the pad is detached.
 */
public final class SwordManPad {
    /** The same id SwordManHaptics routes to the phone's vibrator, so the game's rumble reaches it. */
    private static final int DEVICE_ID = SwordManHaptics.HANDHELD_DEVICE_ID;
    private static final String NAME = "SwordMan touch pad";
    /** SDL gamepad buttons sent: A, B, X, Y, back, start, both sticks, both shoulders, d-pad. */
    private static final int BUTTON_MASK = 0x7FDF;
    /** Both sticks and both triggers. */
    private static final int AXIS_MASK = 0x3F;
    private static final int AXES = 6;

    private static volatile boolean sAttached;

    private SwordManPad() {}

    /** Adds the pad to SDL once, with the triggers at rest. */
    public static synchronized void attach() {
        if (sAttached) return;
        android.content.Context context = SDLActivity.getContext();
        if (context != null) SwordManHaptics.install(context);
        SDLControllerManager.nativeAddJoystick(DEVICE_ID, NAME, NAME, 0, 0,
            BUTTON_MASK, AXES, AXIS_MASK, 0, true);
        sAttached = true;
        SDLControllerManager.onNativeJoy(DEVICE_ID, 4, -1f);
        SDLControllerManager.onNativeJoy(DEVICE_ID, 5, -1f);
    }

    public static synchronized void detach() {
        if (!sAttached) return;
        sAttached = false;
        SDLControllerManager.nativeRemoveJoystick(DEVICE_ID);
    }

    public static boolean isAttached() {
        return sAttached;
    }

    public static void axis(int axis, float value) {
        if (!sAttached) return;
        SDLControllerManager.onNativeJoy(DEVICE_ID, axis, value);
    }

    public static void button(int keyOrButton, boolean down) {
        if (!sAttached) return;
        if (down) SDLControllerManager.onNativePadDown(DEVICE_ID, keyOrButton);
        else SDLControllerManager.onNativePadUp(DEVICE_ID, keyOrButton);
    }
}
