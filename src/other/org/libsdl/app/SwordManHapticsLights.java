/*
 * Static helpers create LightState and LightsRequest builders and add a light with its state to a
 * request builder. They only delegate to the Android lights API.
 */
package org.libsdl.app;

import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsRequest;

public abstract class SwordManHapticsLights {
    public static LightState.Builder newLightStateBuilder() {
        return new LightState.Builder();
    }

    public static LightsRequest.Builder newLightsRequestBuilder() {
        return new LightsRequest.Builder();
    }

    public static void addLight(LightsRequest.Builder builder, Light light, LightState lightState) {
        builder.addLight(light, lightState);
    }
}
