/*
 * Puts touch controls, three floating round buttons and a Compose layer for the in-game menu and
 * layout editor over the game activity. It sends touch, physical key and joystick input either to
 * the HelperEngine or to the menu. The one `screen` state (CLOSED, MENU, EDITOR) decides who gets
 * input. setScreen switches the Compose layer's visibility, releases held touches and recomputes
 * which controls are shown. onCreate must run before anything else, because it builds every view
 * and registers the input-device listener. onResume and onPause start and stop the engine, and
 * onDestroy undoes the registrations. In AUTO touch mode, `autoShown` changes when a gamepad
 * connects or disconnects, when physical input arrives, and when the screen is touched.
 */
package com.calrelix.zandatsu.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.input.InputManager
import android.system.Os
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.controls.ControlAction
import com.calrelix.zandatsu.controls.ControlElement
import com.calrelix.zandatsu.controls.MacroStep
import com.calrelix.zandatsu.controls.PadInput
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.DarkMode
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.data.TouchMode
import com.calrelix.zandatsu.ui.theme.SwordManTheme
import org.libsdl.app.SwordManPad
import kotlin.math.abs

/**
 * Camada de controles sobre o jogo: desenha os controles de toque
 * ([TouchControlsView]) e hospeda o menu In-Game (Compose).
 */
class GameOverlay(private val activity: Activity) : InputManager.InputDeviceListener, InGameActions {

    /**
     * Preferences are read again on every applyAppearance, so changes made in the menu only take
     * effect when that method runs.
     */
    private val prefs = LauncherPrefs(activity)
    private val engine = HelperEngine()
    /**
     * Main-thread handler used for the delayed pad attach, the input-device callbacks and the
     * delayed process kill.
     */
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    private var view: TouchControlsView? = null
    private var gear: ImageView? = null
    private var pauseButton: ImageView? = null
    private var layoutButton: ImageView? = null
    /**
     * Start time for the 1500 ms grace period in ensurePad; uptimeMillis does not count deep
     * sleep.
     */
    private val startedAt = android.os.SystemClock.uptimeMillis()
    /**
     * Non-null while a self-test runs; startSelfTest refuses a second one, and the completion
     * callback sets it back to null.
     */
    private var selfTest: RenderSelfTest? = null
    /**
     * Only created when perfLogging is on; otherwise it stays null and the start and stop calls do
     * nothing.
     */
    private var gpuStats: GpuStatsSampler? = null

    // Estado:                 CLOSED → jogo livre + controles (touch)
    //                         MENU   → menu Compose
    //                         EDITOR → editor de layout Compose
    private val screen = mutableStateOf(InGameScreen.CLOSED)

    /**
     * Assigned at the end of onCreate; before that, setScreen's visibility change has no effect.
     */
    private var compose: ComposeView? = null

    /**
     * Returns early until onCreate has created the view. Buttons get a floor of 0.4 opacity: a
     * touchOpacity of 0.2 leaves the controls at 0.2 but the buttons at 0.4.
     */
    override fun applyAppearance() {
        val v = view ?: return
        v.layout = currentLayout()   // respeita o modo (jogo/mapa) atual
        v.style = prefs.controlStyle
        v.directional = prefs.directional
        v.badge = prefs.buttonBadge
        v.globalOpacity = prefs.touchOpacity
        v.haptics = prefs.touchHaptics
        v.bladeToggle = prefs.bladeToggle
        v.stickSprint = prefs.stickSprint
        v.sprintToggle = prefs.sprintToggle
        v.invertBladeSwipe = prefs.invertBladeSwipe
        v.touchCameraDelta = prefs.touchCameraDelta
        v.touchCameraSensitivity = prefs.touchCameraSensitivity
        v.globalScale = prefs.touchScale
        engine.autoSwitch = prefs.touchAutoSwitch
        engine.pauseQuickMenu = prefs.pauseOnMenus
        // Checked again here, so turning pauseOnMenus on or off while the menu is open takes
        // effect at once.
        engine.menuOpen = isMenuOpen && prefs.pauseOnMenus
        val op = prefs.touchOpacity.coerceAtLeast(0.4f)
        gear?.alpha = op
        pauseButton?.alpha = op
        layoutButton?.alpha = op
        updateVisibility()
    }
    /**
     * True for both MENU and EDITOR.
     */
    val isMenuOpen: Boolean get() = screen.value != InGameScreen.CLOSED
    private var onMap = false          // navegando o mapa?
    /**
     * Starts true, so the first layout loaded is GAMEPLAY.
     */
    private var inBattle = true        // em batalha?

    /** Layout de controles do modo atual. */
    private fun currentLayout(): com.calrelix.zandatsu.controls.ControlLayout =
        com.calrelix.zandatsu.controls.ControlLayoutStore.load(currentLayoutKind())

    // Layouts por contexto: mapa, batalha ou menu.
    override fun currentLayoutKind(): com.calrelix.zandatsu.controls.LayoutKind = when {
        // onMap is checked first, so FULL wins even when inBattle is also true.
        onMap -> com.calrelix.zandatsu.controls.LayoutKind.FULL
        inBattle -> com.calrelix.zandatsu.controls.LayoutKind.GAMEPLAY
        else -> com.calrelix.zandatsu.controls.LayoutKind.MENU
    }

    // Dica de desempenho ADPF (opcional).
    private var adpf: AdpfHint? = null

    /**
     * Order matters: publish the state, show or hide Compose, release held touches when covering,
     * recompute visibility, and only then tell the engine about the menu.
     */
    private fun setScreen(s: InGameScreen) {
        screen.value = s
        compose?.visibility = if (s == InGameScreen.CLOSED) View.GONE else View.VISIBLE
        // Releases any touch held on the controls when the menu or editor covers them.
        if (s != InGameScreen.CLOSED) view?.releaseAll()
        updateVisibility()
        // Pausa o jogo só quando um menu cobre a tela e só se o usuário quiser.
        engine.menuOpen = s != InGameScreen.CLOSED && prefs.pauseOnMenus
        // Called on every screen change, including the return to CLOSED.
        engine.start()
    }

    override fun captureFrames() {
        // Pede a captura de quadros gravando um arquivo de requisição.
        try {
            // writeText replaces any earlier request file. An I/O failure is only logged and never
            // reaches the caller.
            java.io.File(AppPaths.appDir, "capture.req").writeText("2")
        } catch (e: Exception) {
            android.util.Log.w("swordman", "capture.req", e)
        }
    }

    /**
     * Reused across openings; openMenuAt configures it again each time.
     */
    private val menuController = MenuController()
    /**
     * Supplies the lifecycle and saved-state owners for the ComposeView, and is destroyed in
     * onDestroy.
     */
    private val owner = OverlayOwner()
    /**
     * Lazy: built on first use, which is either the first composition or the first openMenuAt.
     */
    private val menuModel: MenuModel by lazy { MenuModel(activity, prefs, this) }

    /**
     * t is the page index; 0 is the start page. onClose is set again each time, so closing through
     * the controller always ends in resume().
     */
    private fun openMenuAt(t: Int) {
        // Recarrega o menu e abre na página pedida.
        menuModel.refresh()
        menuController.onClose = { resume() }
        // Lets the controller know whether a physical pad is connected at the moment the menu
        // opens.
        menuController.padConnected = padConnected()
        // open() keeps t within tabCount, so the count is set first.
        menuController.tabCount = menuModel.tabs.size
        menuController.open(t)
        // Keys held as the menu opens are let go inside it, where the combo does not see them.
        comboDown.clear()
        setScreen(InGameScreen.MENU)
    }

    // ---------- input combinado (SELECT+START) ----------

    private val inputManager = activity.getSystemService(Context.INPUT_SERVICE) as InputManager

    // Piloto automático: aperta botões, dispara o autoteste e pede capturas.
    private val autoPilot: AutoPilot = AutoPilot(
        activity,
        { input -> engine.press("autopilot", ControlAction.Sequence(listOf(MacroStep(setOf(input), 6)), false)) },
        { startSelfTest() },
        { captureFrames() },
        { steps -> engine.press("autopilot", ControlAction.Sequence(steps, false)) },
    ).also { it.register() }

    /**
     * Overwritten in onCreate with whether a pad is connected at startup.
     */
    private var autoShown = true

    /**
     * SELECT and START key codes currently held while the screen is CLOSED; a set, so repeated
     * ACTION_DOWN events for one key count once.
     */
    private val comboDown = HashSet<Int>()

    // ---------- ciclo de vida ----------

    private fun attachPad() {
        SwordManPad.attach()
        engine.start()
    }
    /**
     * Kept as a field so onDestroy can cancel the pending attach.
     */
    private val attachRunnable = Runnable { attachPad() }

    fun onCreate() {
        AppPaths.init(activity)
        // Dica ADPF com o período de quadro; se o aparelho não suportar, segue sem ela.
        runCatching {
            // The frame period is in nanoseconds: 30 fps gives 33,333,333, and any other rate is
            // treated as 60 fps, giving 16,666,667.
            val fr = com.calrelix.zandatsu.data.GameConfig.load().frameRate
            val period = if (fr == 30) 33_333_333L else 16_666_667L
            adpf = AdpfHint(activity, period).also { it.start() }
        }
        // Com perfLogging ligado: amostras da GPU em gpu_stats.log.
        if (com.calrelix.zandatsu.data.GameConfig.load().perfLogging) {
            val log = java.io.File(AppPaths.logsDir, "gpu_stats.log")
            // Deleted at each launch, so the log only holds the current session.
            log.delete()
            gpuStats = GpuStatsSampler(log)
            // controles.log: mensagens de diagnóstico do HelperEngine, com horário.
            val ctrlLog = java.io.File(AppPaths.logsDir, "controles.log")
            ctrlLog.delete()
            val tf = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.ROOT)
            engine.diag = { msg ->
                try {
                    // Any write error is swallowed, so a logging failure never reaches the engine.
                    ctrlLog.appendText("${tf.format(java.util.Date())} $msg\n")
                } catch (e: Exception) {
                }
            }
        }
        engine.pauseQuickMenu = prefs.pauseOnMenus
        engine.autoSwitch = prefs.touchAutoSwitch
        NativeGameState.setVolume(
            com.calrelix.zandatsu.data.GameConfig.load().volume)
        // When the battle state changes, the layout changes too. Held touches are released before
        // the new layout is set, so no element stays pressed across the switch.
        engine.onBattleChanged = { battle ->
            inBattle = battle
            view?.releaseAll()
            view?.layout = currentLayout()
        }
        engine.onLeftGame = { view?.stopBlade(); view?.stopSprint() }
        // The pad is attached 2.5 s after creation, unless ensurePad attaches it earlier on user
        // input after 1.5 s.
        main.postDelayed(attachRunnable, 2500)

        // Screen density, used to turn the dp sizes below into pixels.
        val d = activity.resources.displayMetrics.density
        // --- os controles desenhados e tocados ---
        val v = TouchControlsView(activity)
        v.listener = object : TouchControlsView.Listener {
            override fun onPress(el: ControlElement) {
                // Botão SELECT+START abre o menu.
                val press = el.action as? ControlAction.Press
                // Exact set equality: only an element whose inputs are exactly {BACK, START} opens
                // the menu; it is not sent to the engine.
                if (press?.inputs == setOf(PadInput.BACK, PadInput.START)) {
                    openMenuAt(0)
                    return
                }
                // The pad is attached first, if the grace period has passed, so the press has
                // somewhere to go.
                ensurePad(); engine.press(el.id, el.action)
            }
            override fun onRelease(el: ControlElement) { engine.releaseElement(el.id) }
            override fun onStick(isRight: Boolean, x: Float, y: Float) {
                ensurePad()
                if (isRight) engine.setLook(x, y) else engine.setStick(x, y)
            }
            override fun onDpad(el: ControlElement, pressed: Set<PadInput>) {
                ensurePad(); engine.setDpad(el.id, pressed)
            }
            override fun onLookTap(el: ControlElement) { ensurePad(); engine.tapR3() }
            override fun onStickSprint(sprinting: Boolean) { ensurePad(); engine.setStickSprint(sprinting) }
        }
        view = v
        // With a gamepad already connected, AUTO mode starts with the touch controls hidden.
        autoShown = !padConnected()
        // Applied before the view is added, so its first frame already uses the preferences.
        applyAppearance()
        activity.addContentView(v, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // --- botões flutuantes do modo touch ---
        val sizePx = (40 * d).toInt()
        // Builds a round, tinted, semi-transparent icon button with the same 0.4 opacity floor
        // used in applyAppearance.
        fun roundBtn(icon: Int, descRes: Int, onClick: () -> Unit): ImageView =
            ImageView(activity).apply {
                setImageResource(icon)
                setColorFilter(Color.parseColor("#FFD27A"))
                val pad = (9 * d).toInt()
                setPadding(pad, pad, pad, pad)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.argb(60, 255, 255, 255))
                    setStroke((1.5f * d).toInt(), Color.argb(140, 255, 243, 222))
                }
                alpha = prefs.touchOpacity.coerceAtLeast(0.4f)
                contentDescription = activity.getString(descRes)
                setOnClickListener { onClick() }
            }

        val gearBtn = roundBtn(R.drawable.ic_btn_menu, R.string.ingame_title) {
            // Opens straight on the Controls tab rather than the start page.
            openMenuAt(menuModel.controlsTab) // cair nos Controles
        }
        gear = gearBtn
        // Gear button at 14 dp from the left, 10 dp from the top.
        activity.addContentView(gearBtn, FrameLayout.LayoutParams(sizePx, sizePx,
            Gravity.TOP or Gravity.START).apply {
                leftMargin = (14 * d).toInt(); topMargin = (10 * d).toInt()
            })
        // Botão de pausa: abre o menu na página inicial.
        val pauseBtn = roundBtn(R.drawable.ic_btn_pause, R.string.port_menu_title) {
            openMenuAt(0)
        }
        pauseButton = pauseBtn
        // Pause button centred at the top.
        activity.addContentView(pauseBtn, FrameLayout.LayoutParams(sizePx, sizePx,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = (10 * d).toInt()
            })
        // Botão de troca de layout: avança entre os três kinds na mão.
        val layoutBtn = roundBtn(R.drawable.ic_btn_layout,
            R.string.ingame_switch_layout) {
            onLayoutButton()
        }
        layoutButton = layoutBtn
        // Layout button at 64 dp = 14 dp margin + 40 dp gear width + 10 dp gap.
        activity.addContentView(layoutBtn, FrameLayout.LayoutParams(sizePx, sizePx,
            Gravity.TOP or Gravity.START).apply {
                leftMargin = (64 * d).toInt(); topMargin = (10 * d).toInt()
            })

        // --- a janela com o Compose: menu e editor ---
        val composeView = ComposeView(activity).apply {
            // The ComposeView sits outside a Compose activity tree, so the overlay owner provides
            // a lifecycle. With DisposeOnViewTreeLifecycleDestroyed, the composition is disposed
            // when owner.destroy() runs.
            setViewTreeLifecycleOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // O menu segue a preferência de tema; o editor fica sempre escuro.
                val dark = if (screen.value == InGameScreen.MENU) prefs.darkMode
                           else DarkMode.DARK
                SwordManTheme(prefs.themeMode, dark) {
                    InGameOverlay(
                        screen.value,
                        prefs,
                        this@GameOverlay,
                        menuModel,
                        menuController,
                    )
                }
            }
        }
        // Hidden until setScreen opens the menu or editor.
        composeView.visibility = View.GONE
        activity.addContentView(composeView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        compose = composeView

        // Callbacks are delivered on the main handler, the same thread that touches the views.
        inputManager.registerInputDeviceListener(this, main)
        updateVisibility()
    }

    /**
     * Reapplies preferences in case they changed while paused.
     */
    fun onResume() {
        engine.pauseQuickMenu = prefs.pauseOnMenus
        applyAppearance()
        // Só religa o helper se o pad já foi anexado.
        if (SwordManPad.isAttached()) engine.start()
        gpuStats?.start()
    }

    /**
     * Releases touches before stopping the engine, so nothing stays held across the pause.
     */
    fun onPause() {
        gpuStats?.stop()
        view?.releaseAll()
        engine.stop()
    }

    /**
     * Order: stop the hint, autopilot and sampler; clear any pause held on the native side; cancel
     * the pending attach; unregister the listener; release the engine; then detach the pad and
     * destroy the Compose owner.
     */
    fun onDestroy() {
        adpf?.stop()
        autoPilot.unregister()
        gpuStats?.stop()
        NativeGameState.forceResume()
        main.removeCallbacks(attachRunnable)
        inputManager.unregisterInputDeviceListener(this)
        engine.release()
        SwordManPad.detach()
        owner.destroy()
        // With view null, later callbacks that use view?. do nothing.
        view = null
    }

    /**
     * Example: AUTO mode with a pad connected (autoShown false) and no menu hides the controls and
     * the layout button, but still shows the gear and pause buttons unless buttons are hidden.
     */
    private fun updateVisibility() {
        view?.let { v ->
            val sceneOpen = isMenuOpen
            val vis = !sceneOpen && when (prefs.touchMode) {
                TouchMode.ON -> true
                TouchMode.OFF -> false
                TouchMode.AUTO -> autoShown
            }
            // Controles escondidos: solta o que estiver pressionado.
            if (!vis) v.releaseAll()
            v.visibility = if (vis) View.VISIBLE else View.GONE
            // DF_HIDE_BUTTONS=1 esconde só os botões flutuantes.
            val hideBtns = prefs.hideOverlayButtons ||
                Os.getenv("DF_HIDE_BUTTONS") == "1"
            val showBtns = !sceneOpen && !hideBtns
            gear?.visibility = if (showBtns) View.VISIBLE else View.GONE
            pauseButton?.visibility = if (showBtns) View.VISIBLE else View.GONE
            // The layout button also needs the touch controls to be visible, since it only swaps
            // their layout.
            layoutButton?.visibility = if (vis && showBtns) View.VISIBLE else View.GONE
        }
    }

    // No modo AUTO, o primeiro toque revela os controles escondidos
    // (com menu ou editor abertos, não faz nada).
    fun onScreenTouch(ev: MotionEvent): Boolean {
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) return false
        if (prefs.touchMode == TouchMode.AUTO && !isMenuOpen && !autoShown) {
            autoShown = true; ensurePad(); updateVisibility(); return true
        }
        return false
    }

    // ---------- comando ligado/desligado (AUTO) ----------

    override fun onInputDeviceAdded(deviceId: Int) {
        val d = InputDevice.getDevice(deviceId)
        if (prefs.touchMode == TouchMode.AUTO && d != null && isGamepad(d)) {
            AppLog.i("controls", "comando ligado: ${d.name} (controles da tela escondidos)")
            autoShown = false
            view?.releaseAll()
        }
        updateVisibility()
    }
    override fun onInputDeviceRemoved(deviceId: Int) {
        // Uses padConnected rather than the removed id, so unplugging one of two pads keeps the
        // controls hidden.
        if (prefs.touchMode == TouchMode.AUTO && !padConnected()) {
            AppLog.i("controls", "comando desligado (controles da tela de volta)")
            autoShown = true
        }
        updateVisibility()
    }
    override fun onInputDeviceChanged(deviceId: Int) {}

    /**
     * Each mask test needs every bit of the source constant; virtual devices never count.
     */
    private fun isGamepad(d: InputDevice): Boolean =
        !d.isVirtual && ((d.sources and InputDevice.SOURCE_JOYSTICK) ==
                InputDevice.SOURCE_JOYSTICK ||
            (d.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)

    /** Qualquer periférico de jogo conectado agora (não só desde a abertura). */
    private fun padConnected(): Boolean = InputDevice.getDeviceIds().any {
        InputDevice.getDevice(it)?.let { d -> isGamepad(d) } == true
    }

    // ---------- InGameActions ----------

    override fun setDisplayRate(hz: Int) {
        (activity as? GameActivity)?.requestDisplayRate(hz)
    }

    /**
     * Order: close any screen, clear native pause and the two freeze cvars, mark the session
     * ended, start the launcher, finish this task, then kill the process 400 ms later from the
     * main handler.
     */
    override fun exitToLauncher() {
        setScreen(InGameScreen.CLOSED)
        // Libera qualquer pausa mantida pelo helper.
        NativeGameState.forceResume()
        NativeGameState.setCvars(
            mapOf("swordman_freeze_replay" to "false",
                  "swordman_freeze_record" to "false"), false)
        com.calrelix.zandatsu.data.SessionState.markEnded(AppPaths.appDir)
        AppLog.i("game", "saida pelo menu")
        // Volta para o launcher e fecha a tarefa do jogo.
        activity.startActivity(Intent(activity, com.calrelix.zandatsu.LauncherActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        activity.finishAndRemoveTask()
        // Encerra o processo logo depois.
        main.postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 400)
    }

    /**
     * Reloads the layout so the editor's saved changes show, then goes back to the menu rather
     * than to the game.
     */
    override fun closeEditor() {
        // Recarrega o layout do disco ao fechar o editor.
        view?.layout = currentLayout()
        setScreen(InGameScreen.MENU)
    }
    /**
     * Stops menu key repeat before closing, so no repeat fires once the game has input.
     */
    override fun resume() {
        menuController.stopRepeat()
        setScreen(InGameScreen.CLOSED)
    }
    override fun openEditor() = setScreen(InGameScreen.EDITOR)

    fun openMenu() {
        openMenuAt(0)
    }

    /**
     * Reflects the last battle callback or manual layout choice.
     */
    override fun isInBattle(): Boolean = inBattle

    /** Botão de troca manual: avança o kind efetivo e avisa o engine. */
    private fun onLayoutButton() {
        when (currentLayoutKind()) {
            com.calrelix.zandatsu.controls.LayoutKind.GAMEPLAY ->
                { inBattle = false; onMap = false }                                   // → MENU
            com.calrelix.zandatsu.controls.LayoutKind.MENU ->
                { inBattle = false; onMap = true }                                    // → MAPA
            com.calrelix.zandatsu.controls.LayoutKind.FULL ->
                { inBattle = true; onMap = false }                                    // → JOGAR
        }
        // Tells the engine about the manual choice, passing only the new battle flag.
        engine.noteManualLayout(inBattle)
        val k = currentLayoutKind()
        AppLog.i("controls", "botao de troca -> ${k.name}")
        engine.diag?.invoke("botao de troca -> ${k.name}")
        // Releases touches before the swap so no element stays held from the old layout.
        view?.releaseAll()
        view?.layout = currentLayout()
    }

    /** Inicia o autoteste de renderização ao vivo sobre a superfície do jogo. */
    override fun startSelfTest(): Boolean {
        val surface = GameActivity.gameSurface() ?: return false
        if (selfTest != null) return false
        setScreen(InGameScreen.CLOSED)   // fecha o menu pra ele agir
        // Destrava o freeze do helper para o teste rodar ao vivo.
        engine.freeze = false
        AppLog.i("selftest", "inicio (ao vivo)")
        selfTest = RenderSelfTest(activity, surface, true) {
            selfTest = null
            AppLog.i("selftest", "fim")
        }.also { it.start() }
        return true
    }

    // ---------- teclas ----------

    /** Teclas físicas: com o menu aberto vão pro [MenuController]; fechado,
     *  SELECT+START juntos abrem o menu. BACK fica de fora. */
    fun onMenuKeyEvent(e: KeyEvent): Boolean {
        val code = e.keyCode
        if (code != KeyEvent.KEYCODE_BACK) {
            when (screen.value) {
                InGameScreen.MENU -> {
                    if (e.action == KeyEvent.ACTION_DOWN) return menuController.onKeyDown(code)
                }
                InGameScreen.EDITOR -> {}
                InGameScreen.CLOSED -> {
                    if (code == KeyEvent.KEYCODE_BUTTON_SELECT || code == KeyEvent.KEYCODE_BUTTON_START) {
                        when (e.action) {
                            KeyEvent.ACTION_DOWN -> {
                                comboDown.add(code)
                                if (comboDown.size == 2) {
                                    comboDown.clear()
                                    openMenuAt(0)
                                    return true
                                }
                            }
                            KeyEvent.ACTION_UP -> {
                                // Releasing one key before the other is pressed breaks the combo;
                                // the event is not consumed.
                                comboDown.remove(code)
                                return false
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * BACK closes the menu through the controller, which leads to resume via onClose; in the
     * editor it returns to the menu; with nothing open it is left unhandled.
     */
    fun onBackPressed(): Boolean = when (screen.value) {
        InGameScreen.MENU -> { menuController.close(); true }
        InGameScreen.EDITOR -> { closeEditor(); true }
        InGameScreen.CLOSED -> false
    }

    // ---------- joystick no menu ----------

    /** Com o menu aberto, o movimento analógico do controle navega o menu. */
    fun onMenuMotion(ev: MotionEvent): Boolean {
        if (screen.value != InGameScreen.MENU) return false
        if ((ev.source and InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false
        menuController.onMotion(ev)
        return true
    }

    /** Entrada física chegou com controles auto ligados → esconde e libera. */
    fun onPhysicalInput(event: android.view.InputEvent) {
        if (prefs.touchMode != TouchMode.AUTO || !autoShown) return
        val d = event.device ?: return
        if (d.isVirtual) return
        val src = event.source
        val isPad = (src and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (src and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
            (src and InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
        if (!isPad) return
        if (event is MotionEvent) {
            // Só movimento real de eixo (acima de 0,5) conta.
            val moved = STICK_AXES.any { abs(event.getAxisValue(it)) > 0.5f }
            if (!moved) return
        } else if (event is KeyEvent) {
            // Só botão pressionado conta; BACK não.
            if (event.action != KeyEvent.ACTION_DOWN || event.keyCode == KeyEvent.KEYCODE_BACK) return
        }
        autoShown = false
        view?.releaseAll()
        updateVisibility()
    }

    /**
     * Attaches the pad on demand only after 1500 ms from creation, and only if it is not attached
     * yet; the delayed attach covers the case with no input.
     */
    private fun ensurePad() {
        if (!SwordManPad.isAttached() && android.os.SystemClock.uptimeMillis() - startedAt > 1500) attachPad()
    }

    private companion object {
        /**
         * Axes checked by onPhysicalInput; movement past 0.5 on any one of them counts as real pad
         * use.
         */
        val STICK_AXES = intArrayOf(
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE)
    }
}
