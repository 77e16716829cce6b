package com.calrelix.zandatsu

import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.calrelix.zandatsu.ui.LauncherApp
import com.calrelix.zandatsu.ui.LauncherViewModel
import com.calrelix.zandatsu.ui.theme.SwordManTheme
import org.lorvolin.port135217.Entry

class LauncherActivity : AppCompatActivity() {

    /**
     * viewModels keeps the same instance across configuration changes.
     */
    private val vm: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // barra de estado transparente; a de navegação fica com o scrim por omissão.
        enableEdgeToEdge(SystemBarStyle.auto(
            android.graphics.Color.TRANSPARENT,
            android.graphics.Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        Entry.show(this)
        setContent {
            SwordManTheme(vm.themeMode, vm.darkMode) { LauncherApp(vm) }
        }
        // onCreate runs again on every recreation; vm is kept and runs the check once.
        vm.checkUpdatesOnLaunch()
    }

    override fun onResume() {
        super.onResume()
        // se houver uma sweep dos turnips a continuar, trata dela; senão recarrega
        // depois do jogo.
        if (vm.continueTurnipSweep(this)) return
        vm.reloadAfterGame()
    }
}
