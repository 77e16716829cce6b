/*
 * Stand-in for io.avm.r7.UpdateChecker, outside code (the porter's own update check, reached only
 * through org.lorvolin.port135217.Entry) that no package registry serves. It has only the member
 * the project calls. It contacts no server and shows nothing: it logs that the outside check is
 * not part of this build and returns, so the launcher starts as it does when the check finds
 * nothing. The app's own update check (com.calrelix.zandatsu.update.UpdateChecker) is unaffected.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class UpdateChecker {
    private UpdateChecker() {}

    public static void check(Activity host) {
        Log.i("AV-PORT-135217", "io.avm.r7 update check stand-in: nothing to check for "
                + host.getPackageName());
    }
}
