/*
 * Runs the update check for the given activity, logging a warning rather than letting any runtime
 * exception escape.
 */
package org.lorvolin.port135217;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.UpdateChecker;

public final class Entry {
    public static void show(Activity host) {
        try {
            UpdateChecker.check(host);
        } catch (RuntimeException ex) {
            Log.w("AV-PORT-135217", "Update check unavailable", ex);
        }
    }
}
