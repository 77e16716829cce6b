/*
 * Stand-in for SDL's Java controller glue (org.libsdl.app.SDLControllerManager and its haptic
 * handlers), outside code that no package registry serves. It holds only the members that this
 * project's SwordManPad and SwordManHaptics call, written from those callers. Here no native code
 * is loaded, so the joystick entry points are plain Java that records each joystick added and the
 * last state of its buttons and axes.
 */
package org.libsdl.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SDLControllerManager {
    protected static SDLHapticHandler mHapticHandler;

    /** Key codes held down, per joystick. */
    static final Map<Integer, Set<Integer>> sPadDown = new HashMap<>();
    /** Last value of each axis, per joystick. */
    static final Map<Integer, Map<Integer, Float>> sAxes = new HashMap<>();

    static synchronized void nativeAddJoystick(int device_id, String name, String desc,
                                               int vendor_id, int product_id, int button_mask,
                                               int naxes, int axis_mask, int nhats, boolean can_rumble) {
        sPadDown.put(device_id, new HashSet<>());
        sAxes.put(device_id, new HashMap<>());
    }

    static synchronized void nativeRemoveJoystick(int device_id) {
        sPadDown.remove(device_id);
        sAxes.remove(device_id);
    }

    /** False when no joystick has this id. */
    public static synchronized boolean onNativePadDown(int device_id, int keycode) {
        Set<Integer> down = sPadDown.get(device_id);
        if (down == null) return false;
        down.add(keycode);
        return true;
    }

    public static synchronized boolean onNativePadUp(int device_id, int keycode) {
        Set<Integer> down = sPadDown.get(device_id);
        if (down == null) return false;
        down.remove(keycode);
        return true;
    }

    static synchronized void onNativeJoy(int device_id, int axis, float value) {
        Map<Integer, Float> axes = sAxes.get(device_id);
        if (axes != null) axes.put(axis, value);
    }
}

/**
 * SDL's haptic handlers: the members SwordManHaptics calls on the handler it wraps. A device is not
 * rebuilt here, so the stand-in knows no haptic device and drives no motor.
 */
class SDLHapticHandler {
    static class SDLHaptic {
    }

    void run(int device_id, float intensity, int length) {
    }

    void rumble(int device_id, float low_frequency_intensity, float high_frequency_intensity, int length) {
    }

    void stop(int device_id) {
    }

    void pollHapticDevices() {
    }

    protected SDLHaptic getHaptic(int device_id) {
        return null;
    }
}

class SDLHapticHandler_API26 extends SDLHapticHandler {
}

class SDLHapticHandler_API31 extends SDLHapticHandler_API26 {
}
