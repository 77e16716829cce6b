/*
 * Stand-in for SDL's Java glue class org.libsdl.app.SDLActivity (from SDL's android-project),
 * outside code that no package registry serves. It holds only the members this project calls and
 * loads no native code: loadLibraries() names the libraries SDL would load without loading them.
 * onCreate calls loadLibraries() where SDL does; when it throws, it does what SDL does with broken
 * libraries: it shows the error in a dialog whose Exit button finishes the activity, and sets up
 * nothing else. Otherwise it creates the surface SDL renders to (mSurface); no native main runs.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** True until loadLibraries() succeeds, as in SDL. */
    public static boolean mBrokenLibraries = true;
    protected static SDLActivity mSingleton;
    /** The game surface; null until onCreate has loaded the libraries. */
    protected static SurfaceView mSurface;

    /** The libraries SDL loads by name, in this order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    /** The file holding the native entry point: the last library, in the app's native folder. */
    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        String library = libraries.length > 0
            ? "lib" + libraries[libraries.length - 1] + ".so" : "libmain.so";
        return getApplicationInfo().nativeLibraryDir + "/" + library;
    }

    /** SDL calls System.loadLibrary for each name; the stand-in only logs them. */
    public void loadLibraries() {
        for (String lib : getLibraries()) {
            Log.i(TAG, "stand-in: " + System.mapLibraryName(lib) + " not loaded (no native code)");
        }
    }

    /** The activity SDL runs in, or null before onCreate. */
    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String errorMsgBrokenLib = "";
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibraries", e);
            mBrokenLibraries = true;
            errorMsgBrokenLib = e.getMessage();
        } catch (Exception e) {
            Log.e(TAG, "loadLibraries", e);
            mBrokenLibraries = true;
            errorMsgBrokenLib = e.getMessage();
        }

        if (mBrokenLibraries) {
            mSingleton = this;
            String nl = System.getProperty("line.separator");
            new AlertDialog.Builder(this)
                .setTitle("SDL Error")
                .setMessage("An error occurred while trying to start the application. Please try"
                    + " again and/or reinstall." + nl + nl + "Error: " + errorMsgBrokenLib)
                .setPositiveButton("Exit", (dialog, id) -> SDLActivity.mSingleton.finish())
                .setCancelable(false)
                .create().show();
            return;
        }

        mSingleton = this;
        mSurface = new SurfaceView(this);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(mSurface);
        setContentView(layout);
        Log.i(TAG, "stand-in: no native main runs from " + getMainSharedObject());
    }

    /** With broken libraries SDL passes no key on; volume, camera and zoom keys go to Android. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mBrokenLibraries) return false;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
            || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_ZOOM_IN
            || keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /** SDL's surface and singleton end with the activity. */
    @Override
    protected void onDestroy() {
        if (mSingleton == this) {
            mSingleton = null;
            mSurface = null;
        }
        super.onDestroy();
    }

    /**
     * Called by SDL's native side when a window is created. The stand-in does not parse the hint:
     * a resizable window follows the sensor, otherwise its shape picks landscape or portrait.
     */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        int req;
        if (resizable) req = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        else if (w > h) req = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else req = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        setRequestedOrientation(req);
    }
}
