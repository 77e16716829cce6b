/*
 * Stand-in for SDL's Java glue class org.libsdl.app.SDLActivity, outside code that no package
 * registry serves. It holds only what GameActivity and SwordManPad call or override, written from
 * those callers, and loads no native code: loadLibraries() only logs the names it is given. When
 * loadLibraries() throws, onCreate tells the user in a dialog whose button closes the game screen
 * and sets up nothing else; otherwise it creates the surface the game draws on (mSurface). No
 * native main runs.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static SDLActivity mSingleton;
    /** The game surface; null until onCreate has loaded the libraries. */
    protected static SurfaceView mSurface;

    /** The native libraries, by name, in load order. */
    protected String[] getLibraries() {
        return new String[0];
    }

    /** The file that holds the native entry point. */
    protected String getMainSharedObject() {
        return "";
    }

    /** Loads nothing: there is no native code here. */
    public void loadLibraries() {
        for (String lib : getLibraries()) {
            Log.i(TAG, "stand-in: " + System.mapLibraryName(lib) + " not loaded");
        }
    }

    /** The game screen, or null when none is open. */
    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            Log.e(TAG, "loadLibraries", e);
            new AlertDialog.Builder(this)
                .setTitle("The game could not start")
                .setMessage("Its libraries did not load.\n\n" + e.getMessage())
                .setPositiveButton("Close", (dialog, id) -> finish())
                .setCancelable(false)
                .show();
            return;
        }
        mSurface = new SurfaceView(this);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(mSurface);
        setContentView(layout);
        Log.i(TAG, "stand-in: no native main runs from " + getMainSharedObject());
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) {
            mSingleton = null;
            mSurface = null;
        }
        super.onDestroy();
    }

    /** Called when the game asks for a window shape; GameActivity decides the orientation. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}
