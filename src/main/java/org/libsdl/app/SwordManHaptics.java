/*
 * Wraps SDL's haptic handler so effects for one reserved device id drive the phone's own vibrator,
 * while other ids go to the wrapped handler. install puts it into SDLControllerManager once,
 * building a base handler for the SDK level if none exists. A rumble that repeats a device's last
 * low/high pair is dropped until stop clears that record. Rumble lengths passed to the base and
 * all phone vibrations are capped at 1000 ms.
 */
package org.libsdl.app;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.HashMap;

final class SwordManHaptics extends SDLHapticHandler {
    private final SDLHapticHandler mBase;
    private final Vibrator mVibrator;
    /**
     * Last low/high pair sent to each device by rumble, guarded by this object's monitor and
     * cleared by stop.
     */
    private final HashMap<Integer, float[]> mLast = new HashMap<>();

    private static final int MAX_HOLD_MS = 1000;
    // Device id routed to the phone's own vibrator instead of a controller.
    static final int HANDHELD_DEVICE_ID = 1145438209;

    private SwordManHaptics(SDLHapticHandler base, Context context) {
        mBase = base;
        Vibrator v = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vm != null) v = vm.getDefaultVibrator();
        } else {
            v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // A vibrator with no hardware counts as absent, so the handheld id then gets no vibration.
        mVibrator = (v != null && v.hasVibrator()) ? v : null;
    }

    public static synchronized void install(Context context) {
        // The early return stops a second install from wrapping the wrapper.
        if (SDLControllerManager.mHapticHandler instanceof SwordManHaptics) {
            return;
        }
        SDLHapticHandler base = SDLControllerManager.mHapticHandler;
        if (base == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                base = new SDLHapticHandler_API31();
            } else {
                base = new SDLHapticHandler_API26();
            }
        }
        SDLControllerManager.mHapticHandler = new SwordManHaptics(base, context.getApplicationContext());
    }

    private synchronized boolean isResend(int deviceId, float low, float high) {
        float[] last = mLast.get(deviceId);
        // Values are compared exactly, so 0.5 followed by 0.5 is a resend, but 0.5 followed by
        // 0.50001 is not.
        if (last != null && last[0] == low && last[1] == high) {
            return true;
        }
        mLast.put(deviceId, new float[]{low, high});
        return false;
    }

    private void vibrate(float intensity, int length) {
        if (mVibrator == null) return;
        // Near-zero intensity or a non-positive length cancels any running vibration instead of
        // starting one.
        if (intensity <= 0.01f || length <= 0) {
            mVibrator.cancel();
            return;
        }
        // Scales intensity to 1..255; for example, 0.5 gives round(127.5) = 128, and values above
        // 1 clamp to 255.
        int amplitude = Math.max(1, Math.min(VibrationEffect.MAX_AMPLITUDE, Math.round(intensity * VibrationEffect.MAX_AMPLITUDE)));
        try {
            mVibrator.vibrate(VibrationEffect.createOneShot(Math.min(length, MAX_HOLD_MS), amplitude));
        } catch (Exception ignored) {}
    }

    @Override
    public synchronized SDLHaptic getHaptic(int deviceId) {
        return mBase.getHaptic(deviceId);
    }

    @Override
    public synchronized void pollHapticDevices() {
        mBase.pollHapticDevices();
    }

    @Override
    public void run(int deviceId, float intensity, int length) {
        if (deviceId == HANDHELD_DEVICE_ID) {
            vibrate(intensity, length);
            return;
        }
        mBase.run(deviceId, intensity, length);
    }

    @Override
    public void rumble(int deviceId, float low, float high, int length) {
        if (isResend(deviceId, low, high)) {
            return;
        }
        if (deviceId == HANDHELD_DEVICE_ID) {
            // The phone has one motor, so the stronger of the two values sets its strength.
            vibrate(Math.max(low, high), length);
            return;
        }
        mBase.rumble(deviceId, low, high, Math.min(length, MAX_HOLD_MS));
    }

    @Override
    public void stop(int deviceId) {
        // Forgetting the last pair lets the next rumble with the same values through again.
        synchronized (this) {
            mLast.remove(deviceId);
        }
        if (deviceId == HANDHELD_DEVICE_ID) {
            if (mVibrator != null) mVibrator.cancel();
            return;
        }
        mBase.stop(deviceId);
    }
}
