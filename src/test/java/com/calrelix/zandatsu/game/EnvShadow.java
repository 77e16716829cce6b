package com.calrelix.zandatsu.game;

import android.system.Os;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The process environment, which Robolectric's Os does not keep: setenv/getenv over a map (threads read it too). */
@Implements(Os.class)
public class EnvShadow {
    public static final Map<String, String> env = Collections.synchronizedMap(new HashMap<>());

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !env.containsKey(name)) env.put(name, value);
    }

    @Implementation
    protected static String getenv(String name) { return env.get(name); }

    public static void reset() { env.clear(); }
}
