package com.calrelix.zandatsu.controls

import android.os.Bundle
import android.view.WindowManager

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DarkMode
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.ui.theme.SwordManTheme

// Editor de controlos como activity propria, em ecra inteiro.
class ControlsEditorActivity : AppCompatActivity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // AppPaths must be initialised before any ControlLayoutStore call, since the layout file
        // locations come from it.
        AppPaths.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val prefs = LauncherPrefs(this)
        setContent {
            // Dark mode is fixed; only the theme mode follows the launcher preference.
            SwordManTheme(themeMode = prefs.themeMode, darkMode = DarkMode.DARK) {
                // The editor's close callback ends this activity.
                ControlsEditor(prefs) { finish() }
            }
        }
    }
}
