/*
 * Holds the launcher screen's state as Compose observable fields and carries out each user action,
 * mostly in viewModelScope coroutines that move file, network and driver work onto Dispatchers.IO.
 * Preferences seed the fields once at construction, and each setter writes both the field and the
 * matching preference. The game config is loaded, migrated and saved on configIo, a one-thread
 * view of IO, so loads and saves never overlap and keep their call order. Imports, driver
 * installs, log exports and update downloads share busy for progress and message or errorReport
 * for results. play rechecks the install, prepares the game library and saves config before it
 * starts GameActivity.
 */
package com.calrelix.zandatsu.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calrelix.zandatsu.BuildConfig
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AchievementsRepo
import com.calrelix.zandatsu.data.AchievementsSummary
import com.calrelix.zandatsu.data.AppLanguage
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.ButtonBadge
import com.calrelix.zandatsu.data.ControlStyle
import com.calrelix.zandatsu.data.CrashReport
import com.calrelix.zandatsu.data.CrashReports
import com.calrelix.zandatsu.data.DarkMode
import com.calrelix.zandatsu.data.Directional
import com.calrelix.zandatsu.data.DlcFiles
import com.calrelix.zandatsu.data.ErrorKind
import com.calrelix.zandatsu.data.FileStatus
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.GameFiles
import com.calrelix.zandatsu.data.GameInstall
import com.calrelix.zandatsu.data.GameLib
import com.calrelix.zandatsu.data.GameOrientation
import com.calrelix.zandatsu.data.GraphicsPreset
import com.calrelix.zandatsu.data.ImportException
import com.calrelix.zandatsu.data.ImportProgress
import com.calrelix.zandatsu.data.IsoSource
import com.calrelix.zandatsu.data.LauncherPrefs
import com.calrelix.zandatsu.data.LogExporter
import com.calrelix.zandatsu.data.RenutPreset
import com.calrelix.zandatsu.data.RenutSupport
import com.calrelix.zandatsu.data.ScreenInfo
import com.calrelix.zandatsu.data.ThemeMode
import com.calrelix.zandatsu.data.TouchMode
import com.calrelix.zandatsu.data.chosenRenutPreset
import com.calrelix.zandatsu.data.frameMode
import com.calrelix.zandatsu.data.withPreset
import com.calrelix.zandatsu.data.withRenutPreset
import com.calrelix.zandatsu.diag.DiagRunner
import com.calrelix.zandatsu.drivers.DriverAsset
import com.calrelix.zandatsu.drivers.DriverException
import com.calrelix.zandatsu.drivers.DriverRelease
import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.drivers.DriverSource
import com.calrelix.zandatsu.drivers.InstalledDriver
import com.calrelix.zandatsu.drivers.TurnipSupport
import com.calrelix.zandatsu.game.GameActivity
import com.calrelix.zandatsu.game.TurnipSweep
import com.calrelix.zandatsu.update.UpdateChecker
import com.calrelix.zandatsu.update.UpdateInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built with the Application, which getApplication returns for content queries, string lookups and
 * library calls that need a context not tied to one screen.
 */
class LauncherViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Set by checkUpdatesOnLaunch, so the automatic update check runs at most once per view model
     * instance however often it is called.
     */
    private var startupCheckDone = false

    /**
     * Backing store for the persisted switches below. The fields copy its values only at
     * construction, so later changes must go to both places, as the change and set methods do.
     */
    private val prefs = LauncherPrefs(app)

    /** mgr.toml's loads and saves run here one at a time, in the order they were asked for. */
    private val configIo = Dispatchers.IO.limitedParallelism(1)

    /**
     * Theme and dark mode come from prefs. The language instead comes from the locale list
     * AppCompat currently applies.
     */
    var themeMode by mutableStateOf(prefs.themeMode); private set
    var darkMode by mutableStateOf(prefs.darkMode); private set
    var appLanguage by mutableStateOf(currentAppLanguage()); private set

    var skipLogos by mutableStateOf(prefs.skipLogos); private set
    var gameOrientation by mutableStateOf(prefs.gameOrientation); private set
    /** Bit mask of Turnip compatibility flags, changed one bit at a time by setTurnipCompatFlag. */
    var turnipCompatFlags by mutableStateOf(prefs.turnipCompatFlags); private set
    /**
     * Together with turnipBisect, this tracks the assisted hunt. The step is reset to 0 when the
     * hunt is turned on or a sweep starts, and refreshTurnipBisect re-reads it from prefs.
     */
    var turnipBisect by mutableStateOf(prefs.turnipBisect); private set
    var turnipBisectStep by mutableStateOf(prefs.turnipBisectStep); private set
    /** Control scheme.*/
    var controlStyle by mutableStateOf(prefs.controlStyle); private set
    var directional by mutableStateOf(prefs.directional); private set
    var buttonBadge by mutableStateOf(prefs.buttonBadge); private set
    var pauseOnMenus by mutableStateOf(prefs.pauseOnMenus); private set
    var hideOverlayButtons by mutableStateOf(prefs.hideOverlayButtons); private set

    /**
     * Touch overlay settings. Each one has a change method that sets the field and the preference
     * together.
     */
    var touchMode by mutableStateOf(prefs.touchMode); private set
    var touchEnabled by mutableStateOf(prefs.touchEnabled); private set
    var touchHideWithPad by mutableStateOf(prefs.touchHideWithPad); private set
    var touchHaptics by mutableStateOf(prefs.touchHaptics); private set
    var touchOpacity by mutableStateOf(prefs.touchOpacity); private set
    var touchAutoSwitch by mutableStateOf(prefs.touchAutoSwitch); private set
    var bladeToggle by mutableStateOf(prefs.bladeToggle); private set
    var stickSprint by mutableStateOf(prefs.stickSprint); private set
    var sprintToggle by mutableStateOf(prefs.sprintToggle); private set
    var invertBladeSwipe by mutableStateOf(prefs.invertBladeSwipe); private set
    var touchCameraDelta by mutableStateOf(prefs.touchCameraDelta); private set
    var touchCameraSensitivity by mutableStateOf(prefs.touchCameraSensitivity); private set
    var touchScale by mutableStateOf(prefs.touchScale); private set
    var checkUpdatesOnStart by mutableStateOf(prefs.checkUpdatesOnStart); private set

    /** Defaults shown by the screen while the real file is still being read. */
    var config by mutableStateOf(GameConfig()); private set
    /**
     * True until a profile has been chosen once. chooseProfile clears both this field and the
     * stored flag.
     */
    var needsProfile by mutableStateOf(!prefs.profileChosen); private set
    /**
     * Non-null while a long task runs. Progress callbacks replace it with a new Busy on each tick,
     * and each task's finally block sets it back to null, so a thrown exception does not leave the
     * indicator up.
     */
    var busy by mutableStateOf<Busy?>(null); private set
    /**
     * Pending message as a string id plus format arguments, and say() replaces it. The setter is
     * public, so code outside the view model can replace or clear it.
     */
    var message by mutableStateOf<UiMessage?>(null); public set
    /**
     * Stays null until the first check launched from init finishes. play treats null as not
     * installed.
     */
    var install by mutableStateOf<GameInstall?>(null); private set
    /** Achievements earned so far. `null` while never read. */
    var achievements by mutableStateOf<AchievementsSummary?>(null); private set
    /**
     * Set and cleared on the main thread by refreshAchievements, around each load.
     */
    var achievementsLoading by mutableStateOf(false); private set
    /** Report attached to the error dialog. null does not show the dialog. */
    var errorReport by mutableStateOf<CrashReport?>(null); private set
    /** Size of leftover files that can be deleted. 0 means nothing to clean up. */
    var staleBytes by mutableStateOf(0L); private set
    /** Why a file was refused: a message id plus one line of detail. */
    var importIssue by mutableStateOf<Pair<Int, CharSequence>?>(null)

    /** Extra packages installed for the game. */
    var dlcs by mutableStateOf<List<DlcFiles.Package>>(DlcFiles.list()); private set

    /**
     * Read once at construction. refreshDrivers combines it with the Xclipse and Mali flags to
     * decide whether installed drivers are listed at all.
     */
    val isAdreno = DriverRepository.isAdreno()
    val socName = DriverRepository.socName()

    /** Turnip support for this device, detected once. */
    val turnipGpu = TurnipSupport.detect()

    /**
     * Set to an empty string when a driver is activated or the system driver is chosen. It is
     * re-read from prefs after each last-run check.
     */
    var driverBootFailed by mutableStateOf(prefs.driverBootFailed); private set
    var installedDrivers by mutableStateOf<List<InstalledDriver>>(emptyList()); private set
    /**
     * Absolute path of the active driver folder. deleteDriver compares it with InstalledDriver.dir
     * to decide whether to deactivate first.
     */
    var activeDriver by mutableStateOf<String?>(null); private set
    var isXclipse by mutableStateOf(false); private set
    /** ARM/Mali */
    var isMali by mutableStateOf(false); private set
    var gpuName by mutableStateOf(""); private set
    /** Every place the launcher can fetch drivers from on this device. */
    var driverSources by mutableStateOf<List<DriverSource>>(emptyList()); private set
    /**
     * Starts on the first Turnip source. refreshDrivers switches it to the first offered source
     * when the current one is not in the device's list.
     */
    var driverSource by mutableStateOf(DriverRepository.TURNIP_SOURCES.first()); private set
    /** What the chosen remote source returned. */
    var driverReleases by mutableStateOf<List<DriverRelease>>(emptyList()); private set
    var driverReleasesLoading by mutableStateOf(false); private set
    var driverReleasesError by mutableStateOf(false); private set
    /**
     * Shown until dismissGpuNotice records it as seen. openGpuNotice can bring it back.
     */
    var showGpuNotice by mutableStateOf(!prefs.gpuNoticeShown); private set
    /**
     * Shown only to users who already chose a profile and whose last seen version differs from
     * this build, so a first launch shows the profile picker instead. chooseProfile and
     * dismissWhatsNew both mark this version as seen.
     */
    var showWhatsNew by mutableStateOf(prefs.profileChosen && prefs.whatsNewSeen != BuildConfig.VERSION_NAME); private set

    var updateInfo by mutableStateOf<UpdateInfo?>(null); private set
    /**
     * Each checkUpdates run moves it to CHECKING, then to UP_TO_DATE, AVAILABLE or FAILED.
     */
    var updateState by mutableStateOf(UpdateState.IDLE); private set
    /**
     * The setter is public. checkUpdates sets it, and skipUpdate and installOrOpenUpdate clear it.
     */
    var showUpdateDialog by mutableStateOf(false)

    /** GPU named by the diagnostics prompt; null while no prompt is due. */
    var diagPromptGpu by mutableStateOf<String?>(null); private set
    /** Whether the diagnostics screen is open; changed through setShowDiag. */
    val showDiag get() = diagOpen
    /**
     * Backing state for showDiag. It opens on a yes answer to the diagnostics prompt and changes
     * through setShowDiag.
     */
    private var diagOpen by mutableStateOf(false)

    /**
     * Startup launches each step in its own coroutine, so none waits for another: driver
     * detection, the config load and migration queued on configIo, the cheap install check, a
     * second driver refresh, achievements, and the diagnostics prompt decision.
     */
    init {
        refreshDrivers()
        viewModelScope.launch(configIo) {
            // A var because the one-time migration below may replace it with the low-audio copy.
            var loaded = GameConfig.load()
            AppLog.i(
                "launcher",
                "tela ${ScreenInfo.long}x${ScreenInfo.short}: proporcao ${loaded.aspect} -> ${loaded.effectiveAspect}, " +
                    "resolucao ${loaded.resolution.label}" + (if (loaded.resolutionScreen) " (da tela)" else "")
            )
            // One-time move of the LOW preset to its low-audio form
            val lowAudio = loaded.copy(audioLittleCores = true)
            // The migration applies only if it has not run before, the stored preset name is LOW,
            // and the copy with audioLittleCores set still maps back to LOW. If the copy maps to
            // anything else, loaded stays as it was.
            if (!prefs.lowAudioMigrated && loaded.renutPreset == "LOW" &&
                lowAudio.chosenRenutPreset() == RenutPreset.LOW
            ) {
                loaded = lowAudio
            }
            // Marked done whether or not the config changed, so this check never runs again on
            // later launches.
            prefs.lowAudioMigrated = true
            AppLog.i("launcher", RenutSupport.describe(loaded.renderer))
            // The config is stored, migrated or not, before a later load can read the file; the
            // screen then gets it on the main thread.
            GameConfig.save(loaded)
            withContext(Dispatchers.Main) { config = loaded }
        }
        refreshInstall(false)
        refreshDrivers()
        refreshAchievements()
        viewModelScope.launch(Dispatchers.IO) {
            // The prompt is due for a GPU family flagged as a known problem, until a run has left
            // its report or the user chose never. The probe fills the cache that gpu() reads.
            DriverRepository.gpuName()
            val gpu = DiagRunner.gpu()
            // The diag.zip file in the app folder counts as a finished diagnostics run. Choosing
            // never in the prompt also suppresses it for good.
            if (!prefs.diagPromptNever && gpu.knownProblem && !File(AppPaths.appDir, "diag.zip").isFile) {
                diagPromptGpu = gpu.name
            }
        }
    }

    // Maps the app locale to one of the offered languages.
    private fun currentAppLanguage(): AppLanguage {
        // Only the language prefix is compared, so pt-BR and pt-PT both give PORTUGUESE. Any other
        // tag, or an empty list, gives SYSTEM.
        val tag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        return when {
            tag.startsWith("pt") -> AppLanguage.PORTUGUESE
            tag.startsWith("en") -> AppLanguage.ENGLISH
            tag.startsWith("es") -> AppLanguage.SPANISH
            else -> AppLanguage.SYSTEM
        }
    }

    /** File name behind a SAF Uri; falls back to the last path segment, then to "driver.zip". */
    private fun displayName(uri: Uri): String {
        // The provider query may return null or a cursor with no rows, and either case falls
        // through to the fallbacks. use closes the cursor.
        val fromProvider = getApplication<Application>().contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        return fromProvider ?: uri.lastPathSegment ?: "driver.zip"
    }

    /**
     * Maps each driver failure reason to its message. The when is exhaustive, so a new reason will
     * not compile until it is added here.
     */
    private fun driverError(e: DriverException) = when (e.reason) {
        DriverException.Reason.NO_LIBRARY -> R.string.err_driver_no_lib
        DriverException.Reason.NOT_ZIP -> R.string.err_driver_not_zip
        DriverException.Reason.NETWORK -> R.string.err_network
        DriverException.Reason.IO -> R.string.err_driver_io
        DriverException.Reason.MIN_API -> R.string.err_driver_min_api
        DriverException.Reason.WRONG_GPU -> R.string.err_driver_wrong_gpu
    }

    /** Reports an import failure in the issue card, the log, the error report and a message. */
    private fun importError(e: ImportException) {
        val why = when (e.reason) {
            ImportException.Reason.NO_XEX -> R.string.err_import_no_xex
            ImportException.Reason.NO_DATA_FOLDER -> R.string.err_import_no_data
            ImportException.Reason.WRONG_REGION -> R.string.err_import_region
            ImportException.Reason.BAD_XEX -> R.string.err_import_bad_xex
            ImportException.Reason.NOT_A_DISC -> R.string.err_import_not_disc
            ImportException.Reason.MISSING_REQUIRED -> R.string.err_import_missing
            ImportException.Reason.NO_SPACE -> R.string.err_import_space
            ImportException.Reason.IO -> R.string.err_import_io
            ImportException.Reason.OTHER_GAME -> R.string.err_import_other_game
            ImportException.Reason.MODIFIED_XEX -> R.string.err_import_modified
            ImportException.Reason.TRUNCATED -> R.string.err_import_truncated
            ImportException.Reason.BAD_DATA -> R.string.err_import_bad_data
            ImportException.Reason.UNSUPPORTED_VERSION -> R.string.err_import_unsupported
        }
        // An empty detail becomes a dash, so the issue card and the message never get an empty
        // detail line.
        importIssue = why to e.detail.ifEmpty { "-" }
        AppLog.e("import", "${e.reason}: ${e.detail}")
        // Only corrupt or unreadable input opens the error dialog. Wrong region, missing files or
        // folders, no space, another game and unsupported versions stop at the card and the
        // message. IO gets the IMPORT kind and the rest get BAD_ISO.
        if (e.reason in setOf(
                ImportException.Reason.BAD_XEX, ImportException.Reason.NOT_A_DISC,
                ImportException.Reason.TRUNCATED, ImportException.Reason.BAD_DATA,
                ImportException.Reason.MODIFIED_XEX, ImportException.Reason.IO
            )
        ) {
            showError(
                if (e.reason == ImportException.Reason.IO) ErrorKind.IMPORT
                else ErrorKind.BAD_ISO, "${e.reason}: ${e.detail.ifEmpty { "-" }}"
            )
        }
        say(why, e.detail.ifEmpty { "-" })
    }

    /** Busy state for one progress tick: a phase message, with a bar and for copies an ETA. */
    private fun importProgress(p: ImportProgress): Busy = when (p) {
        is ImportProgress.Reading -> Busy(R.string.busy_reading_disc, p.file)
        is ImportProgress.Unpacking -> Busy(
            R.string.busy_unpacking, "${p.done / 1_048_576} / ${p.total / 1_048_576} MB",
            p.done.toFloat() / p.total.coerceAtLeast(1)
        )
        is ImportProgress.Hashing -> Busy(R.string.busy_checking_xex, p.file, p.done.toFloat() / p.total.coerceAtLeast(1))
        is ImportProgress.Copying -> {
            // The ETA suffix needs a known speed, and a speed of 0 leaves it empty. Example: 300
            // MiB left at 20 MiB/s gives 15 s, while 1500 MiB left at 20 MiB/s gives 75 s, shown
            // as 1 min 15 s.
            val eta = if (p.bytesPerSecond > 0) {
                // Coerced to at least 0, so a done count past the total cannot produce a negative
                // time.
                val secs = (p.total - p.done).coerceAtLeast(0) / p.bytesPerSecond
                val time = if (secs >= 60) "${secs / 60} min ${secs % 60} s" else "$secs s"
                " · ${p.bytesPerSecond / 1_048_576} MB/s · ${getApplication<Application>().getString(R.string.busy_eta, time)}"
            } else ""
            // Only the part after the last slash is shown, or the whole string when there is no
            // slash. Flooring the total at 1 keeps a zero total from producing NaN or infinity in
            // the bar.
            Busy(R.string.busy_importing, p.file.substringAfterLast('/', p.file) + eta,
                p.done.toFloat() / p.total.coerceAtLeast(1))
        }
    }

    private fun say(resId: Int, vararg args: Any) {
        // Overwrites any message not yet shown. The varargs become the format arguments for resId.
        message = UiMessage(resId, args.toList())
    }

    /**
     * Only MIN_API messages get the device SDK level as an extra argument.
     */
    private fun sayDriverError(e: DriverException) =
        if (e.reason == DriverException.Reason.MIN_API) {
            say(driverError(e), e.message ?: "-", Build.VERSION.SDK_INT)
        } else {
            say(driverError(e), e.message ?: "-")
        }

    private fun showError(kind: ErrorKind, detail: String) {
        // Setting errorReport is what opens the error dialog, and dismissError clears it.
        errorReport = CrashReports.of(kind, detail)
    }

    /** Ativa um driver, se a versao do Android e a GPU do aparelho o aceitam. */
    fun activateDriver(d: InstalledDriver) {
        // Both checks run before activation, so a refused driver leaves the current active driver
        // and the boot-failure state untouched.
        viewModelScope.launch(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT < d.minApi) {
                AppLog.i("drivers", "recusado ${d.name}: minApi ${d.minApi} > ${Build.VERSION.SDK_INT}")
                say(R.string.err_driver_min_api, d.minApi.toString(), Build.VERSION.SDK_INT)
                return@launch
            }
            if (!DriverRepository.fitsDevice(d.kind)) {
                AppLog.i("drivers", "recusado ${d.name}: ${d.kind} nao serve para esta GPU")
                say(R.string.err_driver_wrong_gpu, d.name)
                return@launch
            }
            DriverRepository.activate(d)
            AppLog.i("drivers", "ativo: ${d.name}")
            // Resets the stored and shown boot failure, so a failure recorded under the previous
            // driver is not kept for this one.
            prefs.clearDriverBootState()
            driverBootFailed = ""
            say(R.string.msg_driver_active, d.name)
            // Rereads the installed list and the active folder, so the screen shows the newly
            // active driver.
            refreshDrivers()
        }
    }

    /**
     * Each change method below sets the observable field first and then the matching preference,
     * so the screen updates at once and the value is kept for the next launch.
     */
    fun changeBladeToggle(v: Boolean) {
        bladeToggle = v
        prefs.bladeToggle = v
    }

    fun changeButtonBadge(v: ButtonBadge) {
        buttonBadge = v
        prefs.buttonBadge = v
    }

    fun changeCheckUpdatesOnStart(v: Boolean) {
        checkUpdatesOnStart = v
        prefs.checkUpdatesOnStart = v
    }

    fun changeControlStyle(v: ControlStyle) {
        controlStyle = v
        prefs.controlStyle = v
    }

    fun changeDirectional(v: Directional) {
        directional = v
        prefs.directional = v
    }

    fun changeHideOverlayButtons(v: Boolean) {
        hideOverlayButtons = v
        prefs.hideOverlayButtons = v
    }

    fun changeInvertBladeSwipe(v: Boolean) {
        invertBladeSwipe = v
        prefs.invertBladeSwipe = v
    }

    fun changePauseOnMenus(v: Boolean) {
        pauseOnMenus = v
        prefs.pauseOnMenus = v
    }

    fun changeSkipLogos(v: Boolean) {
        skipLogos = v
        prefs.skipLogos = v
    }

    fun changeSprintToggle(v: Boolean) {
        sprintToggle = v
        prefs.sprintToggle = v
    }

    fun changeStickSprint(v: Boolean) {
        stickSprint = v
        prefs.stickSprint = v
    }

    fun changeTouchAutoSwitch(v: Boolean) {
        touchAutoSwitch = v
        prefs.touchAutoSwitch = v
    }

    fun changeTouchCameraDelta(v: Boolean) {
        touchCameraDelta = v
        prefs.touchCameraDelta = v
    }

    fun changeTouchCameraSensitivity(v: Float) {
        // The range is 0.3 to 2.5. Example: 3.0 is stored as 2.5 and 0.1 as 0.3, and the clamped
        // value goes to both the field and prefs.
        val clamped = v.coerceIn(0.3f, 2.5f)
        touchCameraSensitivity = clamped
        prefs.touchCameraSensitivity = clamped
    }

    fun changeTouchEnabled(v: Boolean) {
        touchEnabled = v
        prefs.touchEnabled = v
    }

    fun changeTouchHaptics(v: Boolean) {
        touchHaptics = v
        prefs.touchHaptics = v
    }

    fun changeTouchHideWithPad(v: Boolean) {
        touchHideWithPad = v
        prefs.touchHideWithPad = v
    }

    fun changeTouchMode(v: TouchMode) {
        touchMode = v
        prefs.touchMode = v
    }

    fun changeTouchOpacity(v: Float) {
        touchOpacity = v
        prefs.touchOpacity = v
    }

    fun changeTouchScale(v: Float) {
        touchScale = v
        prefs.touchScale = v
    }

    /** Enter or leave the assisted hunt. Turning it on starts again from the first step. */
    fun changeTurnipBisect(v: Boolean) {
        turnipBisect = v
        prefs.turnipBisect = v
        // Turning the hunt off keeps the stored step as it was.
        if (v) {
            turnipBisectStep = 0
            prefs.turnipBisectStep = 0
        }
    }

    /** Looks for a crash report left by the last run. */
    fun checkLastRun() {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from the check is logged and treated as no report.
            val observed =
                try {
                    CrashReports.lastGameExit(app, prefs)
                } catch (e: Exception) {
                    AppLog.w("crash", "verificacao da ultima sessao falhou", e)
                    null
                }
            // Re-read after the check, which is given prefs, whether or not a report came back.
            driverBootFailed = prefs.driverBootFailed
            observed?.let {
                withContext(Dispatchers.Main) {
                    // Hands the report to the error dialog without any filtering.
                    errorReport = it
                }
            }
        }
    }

    /**
     * Procura uma atualizacao. A automatica e silenciosa; a manual avisa quando
     * nao ha atualizacao e quando a verificacao falha.
     */
    fun checkUpdates(manual: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            updateState = UpdateState.CHECKING
            try {
                // A null result from the checker means there is no newer release.
                val found = UpdateChecker.check()
                updateInfo = found
                updateState = if (found == null) UpdateState.UP_TO_DATE else UpdateState.AVAILABLE

                // A automatica respeita a versao ignorada; a manual nao.
                if (found != null && (manual || prefs.skippedUpdate != found.version)) {
                    showUpdateDialog = true
                }
                if (found == null && manual) say(R.string.msg_up_to_date)
            } catch (e: Exception) {
                updateState = UpdateState.FAILED
                // A verificacao automatica falha em silencio.
                if (manual) say(R.string.err_update_check)
            }
        }
    }

    /** The automatic check: once per launcher start, and only while the switch is on. */
    fun checkUpdatesOnLaunch() {
        // Returns without marking the check done when the switch is off, so turning the switch on
        // later in the same instance still allows one check.
        if (startupCheckDone || !checkUpdatesOnStart) return
        startupCheckDone = true
        checkUpdates(false)
    }

    /** Goes through updateConfig: a profile may swap renderer. */
    fun chooseProfile(index: Int) {
        // The index selects from the RenutPreset or GraphicsPreset entries depending on the
        // current renderer. An index past the chosen list throws.
        updateConfig { current ->
            if (current.useRenut) current.withRenutPreset(RenutPreset.entries[index])
            else current.withPreset(GraphicsPreset.entries[index])
        }
        // Marking this version as seen keeps the what's-new card from following the first profile
        // choice.
        prefs.profileChosen = true
        prefs.whatsNewSeen = BuildConfig.VERSION_NAME
        needsProfile = false
        // config already holds the transformed value here, because updateConfig sets it before it
        // launches the save.
        AppLog.i("app", "perfil escolhido no primeiro arranque: $index (${config.useRenut.let { if (it) "Renut" else "Xenia" }})")
    }

    /** Ends a running Turnip sweep, if any. */
    fun continueTurnipSweep(activity: Activity): Boolean {
        // Returns false both when no sweep is active and after stopping one. Only the field
        // turnipBisect is cleared, not the stored preference.
        if (!TurnipSweep.isActive(activity)) return false
        TurnipSweep.stop(activity)
        turnipBisect = false
        return false
    }

    /** Asks the home screen to pin a shortcut that starts the game directly. */
    fun createShortcut(context: Context) {
        // The framework support flag is checked first. A false result from the compat request then
        // shows the same unsupported message.
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        if (!shortcutManager.isRequestPinShortcutSupported) {
            say(R.string.msg_shortcut_unsupported)
            return
        }
        // The fixed id play_mgr and PLAY_ACTION make the pinned icon open GameActivity with the
        // same action that play() uses.
        val requested = ShortcutManagerCompat.requestPinShortcut(
            context,
            ShortcutInfoCompat.Builder(context, "play_mgr")
                .setShortLabel(context.getString(R.string.shortcut_short))
                .setLongLabel(context.getString(R.string.shortcut_long))
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(
                    Intent(context, GameActivity::class.java)
                        .setAction(PLAY_ACTION)
                )
                .build(),
            null
        )
        say(if (requested) R.string.msg_shortcut_requested else R.string.msg_shortcut_unsupported)
    }

    fun deleteDriver(d: InstalledDriver) {
        viewModelScope.launch(Dispatchers.IO) {
            // Deactivates first when the driver being removed is the active one, so the active
            // setting is not left pointing at a deleted folder.
            if (activeDriver == d.dir.absolutePath) DriverRepository.deactivate()
            DriverRepository.delete(d)
            AppLog.i("drivers", "apagado: " + d.name)
            say(R.string.msg_driver_deleted, d.name)
            refreshDrivers()
        }
    }

    /** Deletes leftover files, then rechecks the install. */
    fun deleteStaleFiles() {
        viewModelScope.launch(Dispatchers.IO) {
            // The rescan below runs only after deleteStale returns normally. busy is cleared in
            // either case.
            busy = Busy(R.string.busy_deleting_old)
            try {
                IsoSource.deleteStale()
            } finally {
                busy = null
            }
            // Both values are recomputed, so the cleanup size and the install state match what is
            // now on disk.
            staleBytes = IsoSource.staleBytes()
            install = GameFiles.check()
        }
    }

    /** Answer to the diagnostics prompt: yes opens the screen and starts a run, never stops asking. */
    fun diagPromptAnswer(yes: Boolean, never: Boolean, ctx: Context) {
        // Cleared first, so the prompt closes whatever the answer.
        diagPromptGpu = null
        // never and yes are independent: the user can start a run and also stop future prompts in
        // the same answer.
        if (never) prefs.diagPromptNever = true
        if (yes) {
            diagOpen = true
            startDiag(ctx)
        }
    }

    fun dismissError() {
        errorReport = null
    }

    fun dismissGpuNotice() {
        showGpuNotice = false
        prefs.gpuNoticeShown = true
        // Dismissing the GPU notice also marks the Turnip notice as shown.
        prefs.turnipNoticeShown = true
    }

    fun dismissWhatsNew() {
        showWhatsNew = false
        prefs.whatsNewSeen = BuildConfig.VERSION_NAME
    }

    /** Baixa e instala um driver. */
    fun downloadDriver(asset: DriverAsset) {
        viewModelScope.launch(Dispatchers.IO) {
            // The label stays the asset name. Each progress callback replaces busy with the same
            // label plus a fraction.
            busy = Busy(R.string.busy_downloading_driver, asset.name)
            try {
                val driver = DriverRepository.download(asset) { done, total ->
                    // Progresso quando o tamanho total e conhecido; indeterminado sem ele.
                    // Example: done 512, total 2048 gives 0.25; total 0 gives null.
                    busy = Busy(R.string.busy_downloading_driver, asset.name, if (total > 0) done.toFloat() / total else null)
                }
                AppLog.i("drivers", "descarregado: ${driver.name}")
                say(R.string.msg_driver_installed, driver.name)
            } catch (e: DriverException) {
                sayDriverError(e)
                // The report detail joins the asset name, the failure reason and the exception
                // message.
                showError(ErrorKind.DRIVER_INSTALL, asset.name + ": " + e.reason + " " + (e.message ?: ""))
            } finally {
                busy = null
            }
            // Rereads drivers after a success or a DriverException. Other exceptions leave the
            // coroutine before this line.
            refreshDrivers()
        }
    }

    /** Baixa o APK da atualizacao (com barra de progresso) e o entrega na thread principal. */
    fun downloadUpdate(context: Context) {
        // Does nothing when no update has been found yet.
        val info = updateInfo ?: return
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_downloading_update, info.version)
            try {
                val file = UpdateChecker.downloadApk(info) { bytes, total ->
                    busy = Busy(R.string.busy_downloading_update, info.version, if (total > 0) bytes.toFloat() / total else null)
                }
                // The hand-off runs on Main, and busy is cleared only after it returns, through
                // the finally below.
                withContext(Dispatchers.Main) { installOrOpenUpdate(context, file) }
            } catch (e: Exception) {
                // Any failure, in the download or in the hand-off, is shown as a network error
                // with its message.
                say(R.string.err_network, e.message ?: "-")
            } finally {
                busy = null
            }
        }
    }

    /** Hands the APK to the package installer; a release without one opens its page instead. */
    private suspend fun installOrOpenUpdate(context: Context, apk: File?) {
        // The dialog closes before the hand-off. With no APK and no update info, nothing is
        // started.
        showUpdateDialog = false
        if (apk != null) installUpdateApk(context, apk)
        else updateInfo?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.pageUrl))) }
    }

    fun exportLogs(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_exporting_logs)
            try {
                val zip = LogExporter.export(context.applicationContext)
                // The export result is passed as the message argument.
                say(R.string.msg_logs_exported, zip)
            } catch (e: Exception) {
                say(R.string.err_logs_export, e.message ?: "-")
            } finally {
                busy = null
            }
        }
    }

    fun importDlc(uris: List<Uri>) {
        // An empty selection does nothing and shows no message.
        if (uris.isEmpty()) return
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_importing_dlc)
            // Counts files that imported without throwing. The count picks between the added and
            // bad messages below.
            var matched = 0
            try {
                for (uri in uris) {
                    val label = displayName(uri)
                    try {
                        // A returned package counts as matched. Each file's failure is
                        // logged and skipped, so one bad file does not stop the rest.
                        DlcFiles.import(app, uri) { copied, total, name ->
                            busy = Busy(R.string.busy_importing_dlc, name, if (total > 0) copied.toFloat() / total else null)
                        }
                        matched++
                    } catch (e: ImportException) {
                        AppLog.w("dlc", "import: $label — ${e.reason} ${e.detail}")
                    } catch (e: Exception) {
                        AppLog.w("dlc", "import: $label — ${e.message}")
                    }
                }
            } finally {
                busy = null
            }
            // The list is reread after the loop, even when no file matched.
            dlcs = DlcFiles.list()
            // Example: 3 files with 2 imported show the added message with 2, and 3 files with
            // none imported show the bad message with 3.
            say(
                if (matched > 0) R.string.msg_dlc_added else R.string.err_dlc_bad,
                if (matched > 0) matched else uris.size
            )
        }
    }

    fun importDriver(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // The name is resolved before busy is set, so the indicator can show it. The same name
            // is passed to importUri.
            val name = displayName(uri)
            busy = Busy(R.string.busy_installing_driver, name)
            try {
                val driver = DriverRepository.importUri(app, uri, name)
                AppLog.i("drivers", "importado: ${driver.name}")
                say(R.string.msg_driver_installed, driver.name)
            } catch (e: DriverException) {
                sayDriverError(e)
                showError(ErrorKind.DRIVER_INSTALL, "$name: ${e.reason} ${e.message.orEmpty()}")
            } finally {
                busy = null
            }
            refreshDrivers()
        }
    }

    /** Reads its header and installs the file in its own folder. */
    fun importGame(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_importing_game)
            try {
                // Clears the previous refusal card before a new attempt.
                importIssue = null
                AppLog.i("import", "pasta: $uri")
                GameFiles.importFolder(app, uri) { busy = importProgress(it) }
                AppLog.i("import", "pasta importada")
                // Reloaded on configIo after the import, so the read waits behind any save already
                // queued.
                config = withContext(configIo) { GameConfig.load() }
                say(R.string.msg_import_ok)
            } catch (e: ImportException) {
                importError(e)
            } catch (e: Exception) {
                AppLog.e("import", "importGame falhou", e)
                showError(ErrorKind.IMPORT, e.message.orEmpty())
                say(R.string.err_import_io, e.message ?: "-")
            } finally {
                busy = null
            }
            // Runs after a success or a handled failure, so the install state, leftover size and
            // DLC list reflect what the attempt left on disk.
            install = GameFiles.check()
            staleBytes = IsoSource.staleBytes()
            dlcs = DlcFiles.list()
        }
    }

    /** Disc checked and then copied into its own folder. */
    fun importIso(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_importing)
            try {
                importIssue = null
                AppLog.i("import", "ISO: $uri")
                // Same flow as importGame. Here the disc image goes through GameFiles.importIso,
                // and each progress tick becomes a Busy through importProgress.
                GameFiles.importIso(app, uri) { busy = importProgress(it) }
                AppLog.i("import", "ISO importada")
                config = withContext(configIo) { GameConfig.load() }
                say(R.string.msg_import_ok)
            } catch (e: ImportException) {
                importError(e)
            } catch (e: Exception) {
                AppLog.e("import", "importIso falhou", e)
                showError(ErrorKind.IMPORT, e.message.orEmpty())
                say(R.string.err_import_io, e.message ?: "-")
            } finally {
                busy = null
            }
            install = GameFiles.check()
            staleBytes = IsoSource.staleBytes()
            dlcs = DlcFiles.list()
        }
    }

    fun loadDriverReleases(source: DriverSource = driverSource) {
        // The source is recorded before the fetch, so it stays selected even if the fetch fails.
        driverSource = source
        viewModelScope.launch(Dispatchers.IO) {
            driverReleasesLoading = true
            driverReleasesError = false
            // A failed fetch gives an empty list with the error flag set. The loading flag clears
            // in finally either way.
            driverReleases = try {
                DriverRepository.fetchReleases(source)
            } catch (e: DriverException) {
                AppLog.w("drivers", "lista de ${source.label} falhou", e)
                driverReleasesError = true
                emptyList()
            } finally {
                driverReleasesLoading = false
            }
        }
    }

    fun openGpuNotice() {
        showGpuNotice = true
    }

    fun openWhatsNew() {
        showWhatsNew = true
    }

    fun play(context: Context) {
        // With no check result yet, the not-installed message is shown with a dash argument.
        val now = install ?: return say(R.string.msg_not_installed, "-")
        if (!now.playable) {
            // An unplayable install whose XEX status is DIFFERENT is reported as the region error.
            // Every other unplayable case is reported as not installed.
            val wrongDump = now.xex?.status == FileStatus.DIFFERENT
            return say(
                if (wrongDump) R.string.err_import_region else R.string.msg_not_installed,
                "-"
            )
        }
        viewModelScope.launch {
            // Rechecked from disk before launch. A failing recheck returns without a message.
            val ready = withContext(Dispatchers.IO) { GameFiles.check().playable }
            if (!ready) return@launch
            // Garante o jogo pronto antes de abrir: se ja foi preparado, so confere; senao instala agora.
            val prepared = withContext(Dispatchers.IO) {
                if (GameLib.ready(context)) return@withContext true       // ja pronto: segue direto
                // nao foi preparado: prepara agora
                try {
                    GameLib.install(context) { p -> busy = importProgress(p) }
                    true
                } catch (e: ImportException) {
                    importError(e)
                    false
                } finally {
                    busy = null
                }
            }
            if (!prepared) return@launch
            // Grava config/prefs antes de uma sessao de jogo.
            withContext(configIo) {
                // Queued on configIo, so this save lands after any earlier save, and both writes
                // finish before the activity starts.
                GameConfig.save(config)
                GameConfig.saveSkipLogos(prefs.skipLogos)
            }
            RenutSupport.noteLaunch()
            AppLog.i(
                "launcher",
                "jogar: ${if (config.useRenut) "renut" else "xenos"} " +
                    "${config.resolution.label} ${config.frameMode} ${config.presentEffect}"
            )
            // Started from the passed context only after the library is prepared and the saves
            // return.
            context.startActivity(
                Intent(context, GameActivity::class.java)
                    .setAction(PLAY_ACTION)
            )
        }
    }

    /** Failure leaves the summary empty rather than showing an error. */
    fun refreshAchievements() {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // The loading flag and the result change on Main, while the load itself runs on IO.
            withContext(Dispatchers.Main) { achievementsLoading = true }
            val summary = runCatching { AchievementsRepo.load(app) }.getOrNull()
            withContext(Dispatchers.Main) {
                achievements = summary
                achievementsLoading = false
            }
        }
    }

    fun refreshDrivers() {
        // Detect on IO so opening the UI does not block
        viewModelScope.launch(Dispatchers.IO) {
            val xclipse = DriverRepository.isXclipse()
            gpuName = DriverRepository.gpuName()
            isXclipse = xclipse
            val mali = DriverRepository.isMali()
            isMali = mali
            val active = DriverRepository.activeDir()
            val kind = DriverRepository.activeKind()
            // An active driver of unknown kind, or one that does not fit this GPU, is turned off
            // before listing, which leaves the system driver in use.
            if (active != null && (kind == null || !DriverRepository.fitsDevice(kind))) {
                AppLog.i("drivers", "$active ($kind) nao serve para esta GPU: desativado, driver do sistema")
                DriverRepository.deactivate()
            }
            // Installed drivers are listed only on Adreno, Xclipse or Mali. On any other GPU the
            // list is empty.
            installedDrivers = if (isAdreno || xclipse || mali) DriverRepository.installed() else emptyList()
            // Read again, because the block above may have just deactivated the driver.
            activeDriver = DriverRepository.activeDir()
            val sources = DriverRepository.sourcesForDevice()
            // Keeps the current source when it is offered, and otherwise picks the first one. An
            // empty list leaves driverSource as it was.
            if (sources.isNotEmpty() && driverSource !in sources) driverSource = sources.first()
            driverSources = sources
        }
    }


    /** Executa a verificacao (cheap ou profunda) e aplica o resultado no model. */
    fun refreshInstall(recheck: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Without recheck, no busy indicator or result message appears, and only hashing ticks
            // update the bar.
            if (recheck) busy = Busy(R.string.busy_verifying)
            val install = try {
                GameFiles.check { progress ->
                    if (progress is ImportProgress.Hashing && recheck) {
                        busy = Busy(R.string.busy_verifying, progress.file, progress.done.toFloat() / progress.total.coerceAtLeast(1L))
                    }
                }
            } finally {
                if (recheck) busy = null
            }
            // Qualified, because the local val install shadows the property.
            this@LauncherViewModel.install = install
            staleBytes = IsoSource.staleBytes()
            if (recheck) {
                if (install.playable) say(R.string.msg_verify_ok) else say(R.string.msg_verify_problems)
            }
        }
    }

    fun refreshTurnipBisect() {
        // Only copies the stored step into the field.
        turnipBisectStep = prefs.turnipBisectStep
    }

    /** Reloads the config after the game, so the screen shows what was actually saved. */
    fun reloadAfterGame() {
        // Loaded on configIo, so it cannot interleave with a queued save. The result is applied on
        // Main.
        viewModelScope.launch(configIo) {
            val fresh = GameConfig.load()
            withContext(Dispatchers.Main) { config = fresh }
        }
        checkLastRun()
        refreshAchievements()
    }

    fun removeDlc(file: String) {
        viewModelScope.launch(Dispatchers.IO) {
            DlcFiles.remove(file)
            dlcs = DlcFiles.list()
            say(R.string.msg_dlc_removed)
        }
    }

    fun saveConfig() {
        // The snapshot is taken when called, so later edits do not change what this save writes.
        val snapshot = config
        viewModelScope.launch(configIo) { GameConfig.save(snapshot) }
    }

    /** Failures are logged and told to the user. */
    fun saveLogTo(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_exporting_logs)
            try {
                LogExporter.exportTo(context.applicationContext, uri)
                say(R.string.msg_log_saved)
            } catch (e: Exception) {
                AppLog.e("logs", "guardar log falhou", e)
                say(R.string.err_logs_export, e.message ?: "-")
            } finally {
                busy = null
            }
        }
    }

    fun setDark(v: DarkMode) {
        darkMode = v
        prefs.darkMode = v
    }

    /** Applied through AppCompat's per-app locales. */
    fun setLanguage(v: AppLanguage) {
        appLanguage = v
        // SYSTEM sets an empty list, so the device locale applies. The choice is not written to
        // prefs: currentAppLanguage reads it back from AppCompat at the next construction.
        AppCompatDelegate.setApplicationLocales(
            if (v == AppLanguage.SYSTEM) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(v.tag)
        )
    }

    fun setOrientation(v: GameOrientation) {
        gameOrientation = v
        prefs.gameOrientation = v
    }

    fun setShowDiag(v: Boolean) {
        diagOpen = v
    }


    fun setTheme(v: ThemeMode) {
        themeMode = v
        prefs.themeMode = v
    }

    fun setTurnipCompatFlag(bit: Int, enabled: Boolean) {
        // Example: flags 0b0101 with bit 0b0010 enabled gives 0b0111, and with bit 0b0100 disabled
        // gives 0b0001. A bit argument with several set bits changes all of them together.
        val value = if (enabled) turnipCompatFlags or bit else turnipCompatFlags and bit.inv()
        turnipCompatFlags = value
        prefs.turnipCompatFlags = value
    }

    fun skipUpdate() {
        // Stores the version to skip, which automatic checks then respect. It stays null when no
        // update is known.
        prefs.skippedUpdate = updateInfo?.version
        showUpdateDialog = false
    }

    /** Starts a diagnostics run on the runner's own scope, so leaving the screen does not stop it. */
    fun startDiag(ctx: Context) {
        DiagRunner.start(ctx.applicationContext)
    }

    fun startTurnipSweep(context: Context, set: String = "driver") {
        // Marks the hunt active at step 0 in the fields only, then calls play, whose own checks
        // can still stop the launch.
        TurnipSweep.start(context, AppPaths.appDir, set)
        turnipBisect = true
        turnipBisectStep = 0
        play(context)
    }

    /** Applies the change and saves it, unless nothing changed. */
    fun updateConfig(transform: (GameConfig) -> GameConfig) {
        // Equality on GameConfig decides whether anything changed. An unchanged result neither
        // sets state nor saves.
        val next = transform(config)
        if (next == config) return
        config = next
        // Saves next rather than config, so a later change cannot alter what this save writes.
        // configIo keeps saves in call order.
        viewModelScope.launch(configIo) { GameConfig.save(next) }
    }

    fun useSystemDriver() {
        viewModelScope.launch(Dispatchers.IO) {
            // Same boot-state reset and refresh as activateDriver, but without the API and GPU
            // checks.
            DriverRepository.deactivate()
            AppLog.i("drivers", "driver do sistema")
            prefs.clearDriverBootState()
            driverBootFailed = ""
            say(R.string.msg_driver_system)
            refreshDrivers()
        }
    }

    companion object {
        /**
         * Action set on GameActivity intents by both play() and the pinned shortcut.
         */
        const val PLAY_ACTION = "com.calrelix.zandatsu.PLAY"
    }
}
