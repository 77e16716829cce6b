/*
 * Stand-in for SDL's Java controller glue (org.libsdl.app.SDLControllerManager and the haptic
 * handlers that SDL's android-project keeps in the same file), outside code that no package
 * registry serves. It holds only the members this project calls. In SDL the joystick entry points
 * are native methods that feed the engine; here no native code is loaded, so they are plain Java
 * that records each joystick added and the last state of its buttons and axes.
 */
package org.libsdl.app;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SDLControllerManager {
    protected static SDLHapticHandler mHapticHandler;

    /** Joysticks added and not yet removed: device id to name. */
    static final Map<Integer, String> sJoysticks = new HashMap<>();
    /** Key codes held down, per joystick. */
    static final Map<Integer, Set<Integer>> sPadDown = new HashMap<>();
    /** Last value of each axis, per joystick. */
    static final Map<Integer, Map<Integer, Float>> sAxes = new HashMap<>();

    static synchronized void nativeAddJoystick(int device_id, String name, String desc,
                                               int vendor_id, int product_id, int button_mask,
                                               int naxes, int axis_mask, int nhats, boolean can_rumble) {
        sJoysticks.put(device_id, name);
        sPadDown.put(device_id, new HashSet<>());
        sAxes.put(device_id, new HashMap<>());
    }

    static synchronized void nativeRemoveJoystick(int device_id) {
        sJoysticks.remove(device_id);
        sPadDown.remove(device_id);
        sAxes.remove(device_id);
    }

    /** False when no joystick has this id, as SDL answers for an unknown device. */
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

/** SDL's base haptic handler: one vibrator per device. */
class SDLHapticHandler {

    static class SDLHaptic {
        int device_id;
        String name;
        Vibrator vib;
    }

    /** SDL's id for the phone's own vibrator. */
    private static final int DEVICE_ID_VIBRATOR_SERVICE = 999999;

    private final ArrayList<SDLHaptic> mHaptics = new ArrayList<>();

    void run(int device_id, float intensity, int length) {
        SDLHaptic haptic = getHaptic(device_id);
        if (haptic != null) haptic.vib.vibrate(length);
    }

    /** One motor: the two strengths are blended, as SDL does for a single vibrator. */
    void rumble(int device_id, float low_frequency_intensity, float high_frequency_intensity, int length) {
        run(device_id, low_frequency_intensity * 0.6f + high_frequency_intensity * 0.4f, length);
    }

    void stop(int device_id) {
        SDLHaptic haptic = getHaptic(device_id);
        if (haptic != null) haptic.vib.cancel();
    }

    /** Adds the input devices and the phone that can vibrate, and drops those that are gone. */
    void pollHapticDevices() {
        int[] deviceIds = InputDevice.getDeviceIds();
        Set<Integer> present = new HashSet<>();
        for (int id : deviceIds) {
            InputDevice device = InputDevice.getDevice(id);
            Vibrator vib = device != null ? device.getVibrator() : null;
            if (vib == null || !vib.hasVibrator()) continue;
            present.add(id);
            if (getHaptic(id) == null) add(id, device.getName(), vib);
        }
        Context context = SDLActivity.getContext();
        Vibrator vib = context != null
            ? (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE) : null;
        if (vib != null && vib.hasVibrator()) {
            present.add(DEVICE_ID_VIBRATOR_SERVICE);
            if (getHaptic(DEVICE_ID_VIBRATOR_SERVICE) == null)
                add(DEVICE_ID_VIBRATOR_SERVICE, "VIBRATOR_SERVICE", vib);
        }
        mHaptics.removeIf(h -> !present.contains(h.device_id));
    }

    private void add(int device_id, String name, Vibrator vib) {
        SDLHaptic haptic = new SDLHaptic();
        haptic.device_id = device_id;
        haptic.name = name;
        haptic.vib = vib;
        mHaptics.add(haptic);
    }

    protected SDLHaptic getHaptic(int device_id) {
        for (SDLHaptic haptic : mHaptics) {
            if (haptic.device_id == device_id) return haptic;
        }
        return null;
    }
}

/** Android 8+: the strength becomes the one-shot amplitude. */
class SDLHapticHandler_API26 extends SDLHapticHandler {
    @Override
    void run(int device_id, float intensity, int length) {
        SDLHaptic haptic = getHaptic(device_id);
        if (haptic == null) return;
        int value = Math.min(255, Math.round(intensity * 255));
        if (value < 1) {
            stop(device_id);
            return;
        }
        haptic.vib.vibrate(VibrationEffect.createOneShot(length, value));
    }
}

/** Android 12+: a pad with two motors gets low and high strength on each. */
class SDLHapticHandler_API31 extends SDLHapticHandler_API26 {
    @Override
    void rumble(int device_id, float low_frequency_intensity, float high_frequency_intensity, int length) {
        InputDevice device = InputDevice.getDevice(device_id);
        if (device == null || Build.VERSION.SDK_INT < 31) {
            super.rumble(device_id, low_frequency_intensity, high_frequency_intensity, length);
            return;
        }
        VibratorManager manager = device.getVibratorManager();
        int[] vibrators = manager.getVibratorIds();
        if (vibrators.length >= 2) {
            vibrate(manager.getVibrator(vibrators[0]), low_frequency_intensity, length);
            vibrate(manager.getVibrator(vibrators[1]), high_frequency_intensity, length);
        } else if (vibrators.length == 1) {
            vibrate(manager.getVibrator(vibrators[0]),
                low_frequency_intensity * 0.6f + high_frequency_intensity * 0.4f, length);
        }
    }

    private static void vibrate(Vibrator vibrator, float intensity, int length) {
        int value = Math.min(255, Math.round(intensity * 255));
        if (value < 1) vibrator.cancel();
        else vibrator.vibrate(VibrationEffect.createOneShot(length, value));
    }
}
