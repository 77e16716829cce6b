/*
 * Runs a fixed sequence of device diagnostics, keeps each result as JSON and packs everything into
 * a report ZIP, while publishing progress through a StateFlow that a screen can observe. start
 * launches run on the object's own IO scope. run walks ORDER and sends each id to one of four
 * runners: an in-process CPU test, a native test in the :diag process, a shader-compile run in the
 * :game process, or a title-menu performance run in the :game process. Out-of-process tests are
 * supervised by polling the process list and result files, and each runner first waits for the
 * previous process of that name to exit. After the loop, summary wraps the results with device,
 * driver, CPU, memory and thermal data, and zip bundles the summary, per-test JSON, trimmed logs
 * and profile files.
 */
package com.calrelix.zandatsu.diag

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PerformanceHintManager
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import com.calrelix.zandatsu.BuildConfig
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.GameLib
import com.calrelix.zandatsu.data.LogExporter
import com.calrelix.zandatsu.drivers.DriverKind
import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.game.GameActivity
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so state, options and runStartedAt are shared by every caller, and a new run
 * overwrites them.
 */
object DiagRunner {
    /**
     * Ids of the two tests handled here rather than by runNative; they also name their result
     * files, e.g. tests/perf.json, which summary reads back.
     */
    const val CPU = "cpu_cores"
    const val PERF = "perf"

    // inicio da rodada (relogio de parede): filtra o log do app que vai no ZIP
    private var runStartedAt = 0L

    val NATIVE = listOf(
        "info",
        "pipelines_serial",
        "pipelines_parallel",
        "viewport_scissor",
        "clear_loadop",
        "bc_decode",
        "timestamps",
    )
    /**
     * Ids routed to runGameShaders, where the serial or parallel suffix decides the compile mode.
     */
    val GAME = listOf("game_shaders_serial", "game_shaders_parallel")
    /**
     * Execution order and the initial item list of the screen. PERF comes last, so tests/perf.json
     * already exists when summary runs. Ids that are not CPU, PERF or in GAME go to runNative.
     */
    val ORDER = listOf("info", "pipelines_serial", "pipelines_parallel",
        "game_shaders_serial", "game_shaders_parallel",
        "viewport_scissor", "clear_loadop", "bc_decode", "timestamps", CPU, PERF)

    /**
     * Opcoes repassadas aos testes (ex.: "perf_variants=1" forca as variantes de desempenho).
     */
    var options = ""

    // ---- estado observado pela tela ----

    enum class Status { PENDING, RUNNING, PASS, FAIL, CRASH, TIMEOUT, SKIP }

    /**
     * One row of the screen; crashedAt is filled only from results that name the step where they
     * stopped, such as crash and timeout.
     */
    data class Item(
        val id: String,
        val status: Status = Status.PENDING,
        val message: String = "",
        val crashedAt: String? = null,
    )

    /**
     * Snapshot published on state; zip, zipEntries and summary stay null or empty until a run
     * finishes.
     */
    data class State(
        val running: Boolean = false,
        val items: List<Item> = emptyList(),
        val zip: File? = null,
        val zipEntries: List<Pair<String, Long>> = emptyList(),
        val gpu: GpuFamily? = null,
        val summary: JSONObject? = null,
    )

    /**
     * Always replaced with a new State by update and run, never mutated in place, so collectors
     * see each change as a new value.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    // escopo proprio: a rodada nao depende da tela que a iniciou
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Parses the 23-character timestamp at the very start of each app log line, so zip can keep
     * only lines from this run.
     */
    private val appLogTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    /**
     * Rebuilds the item list, replacing the item with the matching id by a fresh Item. Fields not
     * passed reset to their defaults. An id missing from the list leaves the items unchanged.
     */
    private fun update(id: String, status: Status, message: String = "", crashedAt: String? = null) {
        val s = _state.value
        _state.value = s.copy(items = s.items.map {
            if (it.id == id) Item(id, status, message, crashedAt) else it
        })
    }

    // ---- rodada ----

    /** Roda todos os testes e espera terminar. */
    suspend fun run(ctx: Context) {
        // Everything runs on IO because every step does blocking file, process or sleep work.
        withContext(Dispatchers.IO) {
            // Wall-clock start, compared in zip against app log timestamps; the elapsedRealtime
            // clock used elsewhere would not match them.
            runStartedAt = System.currentTimeMillis()
            // Raw per-test result and progress files live directly in dir, the copies kept for the
            // report go to dir/tests, and game logs go to dir/logs.
            val dir = File(AppPaths.appDir, "diag")
            File(dir, "tests").mkdirs()
            File(dir, "logs").mkdirs()
            val family = gpu()
            // Resets the whole state, dropping any previous zip and summary, and lists every id as
            // PENDING.
            _state.value = State(running = true, items = ORDER.map { Item(it) }, gpu = family)
            val results = JSONArray()
            for (id in ORDER) {
                update(id, Status.RUNNING)
                val r = when (id) {
                    CPU -> runCpu(dir)
                    PERF -> runPerf(ctx, dir)
                    in GAME -> runGameShaders(ctx, dir, id)
                    else -> runNative(ctx, dir, id)
                }
                // Saves the final result under tests/, which is what zip packs; runNative and
                // runGameShaders read raw output from dir/<id>.json, a different file.
                File(dir, "tests/$id.json").writeText(r.toString(2))
                results.put(r)
                // Any status string other than the four known ones, including a missing one, shows
                // as FAIL.
                val status = when (r.optString("status")) {
                    "pass" -> Status.PASS
                    "crash" -> Status.CRASH
                    "timeout" -> Status.TIMEOUT
                    "skip" -> Status.SKIP
                    else -> Status.FAIL
                }
                // optString returns an empty string for a missing crashedAt, which is turned back
                // into null so the screen can test for it.
                update(id, status, r.optString("message"), r.optString("crashedAt").ifEmpty { null })
            }
            // Built only after all tests, since it copies the info test details and the perf
            // result.
            val summary = summary(ctx, family, dir, results)
            File(dir, "summary.json").writeText(summary.toString(2))
            val zipFile = File(AppPaths.appDir, "diag.zip")
            val entries = zip(dir, zipFile)
            // Copies the current value so the items stay as the loop left them; running turns
            // false only here, after the ZIP exists.
            _state.value = _state.value.copy(
                running = false,
                zip = zipFile,
                zipEntries = entries,
                summary = summary,
            )
        }
    }

    /** Roda no escopo do runner (nao na tela) e chama `onDone` ao terminar. */
    fun start(ctx: Context, onDone: () -> Unit = {}) {
        // A run already in progress makes this a no-op, and onDone is not called for the ignored
        // request. running is set here at once, so a second start before run begins is ignored.
        val s = _state.value
        if (s.running || !_state.compareAndSet(s, s.copy(running = true))) return
        // The SupervisorJob scope is independent of the caller, so leaving the screen does not
        // cancel the run; onDone is invoked on an IO thread, not the main thread.
        scope.launch {
            run(ctx)
            onDone()
        }
    }

    /**
     * Finds a process of this app by name, e.g. the package name plus ":diag"; returns null when
     * none is running or the list is unavailable.
     */
    private fun pidOf(ctx: Context, suffix: String): Int? =
        ctx.getSystemService(ActivityManager::class.java).runningAppProcesses
            ?.firstOrNull { it.processName == ctx.packageName + suffix }?.pid

    /**
     * Polls every 100 ms until the process disappears or maxMs passes, returning silently either
     * way, so callers go on even if the old process is still alive.
     */
    private suspend fun waitGone(ctx: Context, suffix: String, maxMs: Long) {
        val t0 = SystemClock.elapsedRealtime()
        while (pidOf(ctx, suffix) != null && SystemClock.elapsedRealtime() - t0 < maxMs) {
            delay(100)
        }
    }

    /**
     * The progress file holds the current step on its first line; a missing, unreadable or blank
     * file gives null, which callers show as "?".
     */
    private fun progressStep(file: File): String? = try {
        file.readLines().firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    /**
     * Builds a crash result located at id/step, e.g. "bc_decode/?" when no step was recorded.
     */
    private fun crashed(id: String, at: String?, ms: Long): JSONObject {
        val where = "$id/${at ?: "?"}"
        return JSONObject().put("id", id).put("status", "crash").put("durationMs", ms)
            .put("crashedAt", where).put("message", "o processo fechou em $where")
    }

    // ---- teste que roda no processo do app ----

    private suspend fun runCpu(dir: File): JSONObject {
        // The native call blocks, so it runs on a dedicated named thread and hands its result back
        // through this deferred.
        val done = CompletableDeferred<JSONObject>()
        Thread({
            val r = try {
                // Any Throwable from the native call or from parsing its output becomes a fail
                // result instead of ending the run.
                JSONObject(DiagNative.runInProcess(CPU, dir.absolutePath, options))
            } catch (e: Throwable) {
                JSONObject().put("id", CPU).put("status", "fail").put("message", e.toString())
            }
            done.complete(r)
        }, "zdiag-cpu").start()
        // The timeout only stops waiting: the thread keeps going, and its later completion is
        // ignored. The timeout result takes its location from the last step in cpu_cores.progress.
        return withTimeoutOrNull(90000) { done.await() }
            ?: JSONObject().put("id", CPU).put("status", "timeout")
                .put("crashedAt", "$CPU/${progressStep(File(dir, "$CPU.progress")) ?: "?"}")
                .put("message", "mais de 90 s")
    }

    // ---- processo :game ----

    /** Jogo importado: as medicoes de desempenho e de shaders precisam dele. */
    private fun gameReady(ctx: Context): Boolean = try {
        // If the game library is not ready, an install is attempted with an empty callback and
        // readiness is checked again right after; any exception counts as not ready, which callers
        // report as skip.
        if (!GameLib.ready(ctx)) {
            GameLib.install(ctx) { }
            GameLib.ready(ctx)
        } else {
            true
        }
    } catch (e: Exception) {
        false
    }

    private fun startGame(
        ctx: Context,
        diag: String,
        cvars: List<String>,
        log: File,
        profDir: File? = null,
    ) {
        // The game reads its test id, cvar lines, log path and optional profile dir from these
        // extras; cvars go one per line, always led by a line that turns vibration off.
        val intent = Intent(ctx, GameActivity::class.java)
            .setAction("com.calrelix.zandatsu.PLAY")
            .putExtra("diag", diag)
            .putExtra("diag_cvars", (listOf("vibration = false") + cvars).joinToString("\n"))
            .putExtra("diag_log", log.absolutePath)
        if (profDir != null) {
            intent.putExtra("diag_profile", profDir.absolutePath)
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so it is
        // added for every caller.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // ---- processo :diag ----

    /**
     * Roda um teste nativo no processo :diag. Se ele morrer sem gravar o resultado, o ultimo
     * passo registrado no arquivo de progresso indica onde.
     */
    private suspend fun runNative(ctx: Context, dir: File, id: String): JSONObject {
        // Both files are removed first so a result or step left from an earlier run cannot be
        // mistaken for this one.
        val json = File(dir, "$id.json")
        json.delete()

        val progress = File(dir, "$id.progress").apply { delete() }

        // Gives a previous :diag process up to 5 s to exit before this test is started in it.
        waitGone(ctx, DiagService.PROCESS_SUFFIX, 5000)
        ctx.startService(
            Intent(ctx, DiagService::class.java)
                .putExtra(DiagService.EXTRA_TEST, id)
                .putExtra(DiagService.EXTRA_OUT, dir.absolutePath)
                .putExtra(DiagService.EXTRA_OPTIONS, options),
        )

        // t0 is taken right after startService and before the first 150 ms wait, so every
        // threshold below counts from the request.
        val t0 = SystemClock.elapsedRealtime()
        // seen records that :diag was observed at least once, so its later absence means it exited
        // rather than never started.
        var seen = false
        var ms: Long
        delay(150)
        while (true) {
            val pid = pidOf(ctx, DiagService.PROCESS_SUFFIX)
            if (pid != null) seen = true
            // Each 150 ms poll checks in this order: result written and process gone, result
            // present after 120 s, process gone, then a kill at 120 s. For example, a process that
            // vanished at 3 s without JSON breaks out on the next poll.
            ms = SystemClock.elapsedRealtime() - t0

            // Resultado escrito e processo morto: pronto.
            if (json.isFile && pid == null) {
                return runCatching { JSONObject(json.readText()) }.getOrNull()
                    ?: crashed(id, progressStep(progress), ms)
            }
            // Resultado escrito mas o processo nao saiu a tempo: vale o resultado.
            if (json.isFile && ms > 120000) {
                return runCatching { JSONObject(json.readText()) }.getOrNull()
                    ?: crashed(id, progressStep(progress), ms)
            }
            // Processo sumiu (ou nunca apareceu): da um tempo para o json atrasado.
            if (pid == null && (seen || ms > 15000)) {
                // If :diag never appeared, 15 s pass before giving up; the extra 300 ms let a
                // result written just before exit show up.
                delay(300)
                break
            }
            if (ms > 120000 && pid != null) {
                // Reached only after 120 s with the process alive and no result file. The process
                // is killed and the last progress step is reported as the timeout location.
                Process.killProcess(pid)
                return JSONObject().put("id", id).put("status", "timeout").put("durationMs", ms)
                    .put(
                        "crashedAt",
                        "$id/${progressStep(progress) ?: "?"}",
                    ).put("message", "mais de 2 min")
            }
            delay(150)
        }

        // Once the process is gone, a result file means a normal finish; without one, or with one
        // cut short (no JSON), the test counts as crashed at the last recorded step.
        if (json.isFile) {
            return runCatching { JSONObject(json.readText()) }.getOrNull()
                ?: crashed(id, progressStep(progress), ms)
        }
        return crashed(id, progressStep(progress), ms)
    }

    /**
     * Compilacao dos shaders do jogo pelo REnut, em modo serial ou paralelo conforme o id, com o
     * cache de pipelines desligado.
     */
    private suspend fun runGameShaders(ctx: Context, dir: File, id: String): JSONObject {
        // Without the imported game this test is reported as skip and the run continues.
        if (!gameReady(ctx)) {
            return JSONObject().put("id", id).put("status", "skip")
                .put("message", "jogo nao importado")
        }
        // This path is handed to the game in swordman_diag_out, so a stale file is deleted to
        // avoid a false finish.
        val result = File(dir, "$id.json").apply { delete() }
        val log = File(dir, "logs/$id.log")
        // Slot file read by guardSlot after a crash to find what was being compiled.
        val slot = File(AppPaths.appDir, "cache/renut_compiling.bin")
        waitGone(ctx, ":game", 5000)
        // Ids ending in serial set serial mode in both cvars; every other id runs parallel.
        val serial = id.endsWith("serial")
        startGame(
            ctx, id,
            listOf(
                "swordman_renderer = renut",
                "swordman_diag_compile = ${if (serial) "serial" else "parallel"}",
                "swordman_diag_out = ${result.absolutePath}",
                "swordman_diag_compile_seconds = 40",
                "banjo_renut_pipeline_cache = false",
                "swordman_renut_serial_pipelines = ${if (serial) "true" else "false"}",
            ),
            log,
        )
        val t0 = SystemClock.elapsedRealtime()
        var seen = false
        var ms: Long
        var pid: Int?
        delay(250)
        while (true) {
            pid = pidOf(ctx, ":game")
            if (pid != null) {
                seen = true
            }
            ms = SystemClock.elapsedRealtime() - t0
            // A result file ends the test at once; the game then gets up to 5 s to exit before the
            // next test starts.
            if (result.isFile) {
                waitGone(ctx, ":game", 5000)
                return runCatching { JSONObject(result.readText()) }.getOrNull()
                    ?: crashed(id, guardSlot(slot) ?: lastLogLine(log), ms)
            }
            // The process being gone after it was seen, or never seen within 20 s, ends polling;
            // 500 ms then allow a late result file.
            if (pid == null && (seen || ms > 20000)) {
                delay(500)
                break
            }
            // Hard limit of 150 s from launch whatever the progress; the game is killed if it is
            // still running.
            if (ms > 150000) {
                pid?.let { Process.killProcess(it) }
                return JSONObject().put("id", id).put("status", "timeout").put("durationMs", ms)
                    .put("message", "sem resultado em 2,5 min")
            }
            delay(250)
        }
        if (result.isFile) {
            return runCatching { JSONObject(result.readText()) }.getOrNull()
                ?: crashed(id, guardSlot(slot) ?: lastLogLine(log), ms)
        }
        // The crash location prefers the slot marked in the compile slot file and falls back to
        // the last non-blank line of the game log.
        return crashed(id, guardSlot(slot) ?: lastLogLine(log), ms)
    }

    /**
     * Desempenho no menu de titulo do jogo: primeiro com o REnut e, se ele falhar, com o Xenos.
     */
    private suspend fun runPerf(ctx: Context, dir: File): JSONObject {
        if (!gameReady(ctx)) {
            return JSONObject().put("id", PERF).put("status", "skip")
                .put("message", "jogo nao importado")
        }

        // Each attempt gets 75 s of measuring counted from the moment the title appears.
        val renut = perfOnce(ctx, dir, "renut", "base", emptyList(), 75000)
        // Any status but pass, including crash and timeout, triggers the xenos attempt, whose
        // result is returned whatever its own status.
        if (renut.optString("status") != "pass") {
            // REnut falhou: mede o Xenos e registra de onde veio o fallback.
            val xenos = perfOnce(ctx, dir, "xenos", "xenos", emptyList(), 75000)
            xenos.put("fallbackFrom", "renut: ${renut.optString("message")}")
            return xenos
        }
        // As variantes so rodam abaixo de 29,5 fps ou quando pedidas nas opcoes.
        // Example: an fpsAvg of 27.3 runs the three variants, while 31.0 returns the base result
        // unless options contains perf_variants=1; a missing fpsAvg counts as 0 and also triggers
        // them.
        val sweep = renut.optDouble("fpsAvg", 0.0) < 29.5 || options.contains("perf_variants=1")
        if (!sweep) return renut

        val variants = JSONArray()
        for ((name, cvars) in listOf(
            // sem fixar cores, so cores grandes, sem ADPF
            "nopin" to listOf("swordman_renut_cores = 0"),
            "bigcores" to listOf("swordman_renut_cores = 1"),
            "noadpf" to listOf("env:ZDIAG_NO_ADPF = 1"),
        )) {
            // Shows the current variant on the PERF row while it runs; the row gets its final
            // status only when run finishes the test.
            update(PERF, Status.RUNNING, "variante $name")
            // Variants use a shorter 55 s budget, plus their own log and profile dir named after
            // the variant.
            val r = perfOnce(ctx, dir, "renut", name, cvars, 55000)
            variants.put(
                JSONObject().put("variant", name).put("cvars", JSONArray(cvars))
                    .put("status", r.optString("status")).put("fpsAvg", r.opt("fpsAvg"))
                    .put("gpuMsAvg", r.opt("gpuMsAvg"))
                    .put("mainThreadMsAvg", r.opt("mainThreadMsAvg"))
                    .put("renderThreadMsAvg", r.opt("renderThreadMsAvg"))
                    .put("pauses", r.opt("pauses")).put("message", r.optString("message")),
            )
        }
        renut.put("variants", variants)
        // Example result: "nopin 31.2; bigcores 30.8; noadpf crash", where a variant without
        // fpsAvg shows its status instead.
        val summary = (0 until variants.length()).joinToString("; ") {
            val v = variants.getJSONObject(it)
            "${v.optString("variant")} ${v.opt("fpsAvg") ?: v.optString("status")}"
        }
        return renut.put("message", "${renut.optString("message")} | $summary")
    }

    /** Uma tentativa: sobe o jogo, espera o titulo, mede pelo tempo pedido e fecha o jogo. */
    private suspend fun perfOnce(
        ctx: Context,
        dir: File,
        renderer: String,
        variant: String,
        cvars: List<String>,
        budgetMs: Long,
    ): JSONObject {
        // Log and profile dir are per variant, so each attempt starts from empty files and the
        // report keeps all of them.
        val log = File(dir, "logs/perf_$variant.log").apply { delete() }
        // Um diretorio de perfil por variante, limpo antes de cada tentativa.
        val prof = File(dir, "prof_$variant").apply { deleteRecursively(); mkdirs() }
        waitGone(ctx, ":game", 5000)
        startGame(
            ctx, "perf_$variant", listOf("swordman_renderer = $renderer") + cvars, log,
            prof,
        )

        val t0 = SystemClock.elapsedRealtime()
        val menuSnaps = JSONArray()
        var seen = false
        var goSent = false
        var nextSnap = 0L
        var menuAt = 0L
        delay(500)
        // "Title_Alpha" no log marca que o menu de titulo esta na tela.
        while (true) {
            // Polled every 500 ms; all timers use elapsedRealtime from just after the launch
            // request.
            val alive = pidOf(ctx, ":game")
            if (alive != null) {
                seen = true
            }
            val now = SystemClock.elapsedRealtime()
            val ms = now - t0
            // Morreu: sai ja, sem esperar o orcamento inteiro.
            if (alive == null && (seen || ms > 20000)) {
                // The location tells whether the game died before the title (arranque) or after it
                // (titulo).
                return JSONObject().put("id", PERF).put("renderer", renderer).put("variant", variant)
                    .put("status", "crash").put("crashedAt", "$PERF/$variant/${if (menuAt == 0L) "arranque" else "titulo"}")
                    .put("message", "o jogo fechou (${ms / 1000} s)")
            }
            // menuAt is set once, on the first poll that finds the marker in the log, and every
            // later timer counts from it.
            if (menuAt == 0L && logHas(log, "Title_Alpha")) {
                menuAt = now
            }
            // Applies only before the title; once menuAt is set, the budget below is the only
            // limit.
            if (menuAt == 0L && ms > 120000) {
                alive?.let { Process.killProcess(it) }
                return JSONObject().put("id", PERF).put("renderer", renderer).put("variant", variant)
                    .put("status", "timeout").put("message", "nao chegou ao titulo em 2 min")
            }
            // 10 s depois do titulo, o arquivo "go" libera o perfil.
            if (menuAt != 0L && !goSent && now - menuAt > 10000) {
                // The go file in the profile dir is written once, about 10 s after the title. A
                // write failure is ignored, and goSent still becomes true, so the write is not
                // retried.
                try {
                    File(prof, "go").writeText(System.currentTimeMillis().toString())
                } catch (e: Exception) {
                }
                goSent = true
            }
            // Leitura termica a cada 5 s enquanto mede.
            if (menuAt != 0L && now >= nextSnap) {
                // The first snapshot is taken on the poll that sees the title, since nextSnap
                // starts at 0; after that, one is taken every 5 s until the budget ends.
                nextSnap = now + 5000
                menuSnaps.put(thermalNow(ctx))
            }
            // The budget counts from the title, so a 75 s budget includes the 10 s warm-up. The
            // game is killed and the log is parsed afterwards.
            if (menuAt != 0L && now - menuAt > budgetMs) {
                alive?.let { Process.killProcess(it) }
                waitGone(ctx, ":game", 5000)
                break
            }
            delay(500)
        }
        // parsePerf decides pass or fail from the log, and the variant and thermal snapshots are
        // added on top.
        return parsePerf(log, renderer).put("variant", variant).put("thermal", menuSnaps)
    }

    /**
     * Le o arquivo de slots de 96 bytes do REnut e devolve o nome do slot marcado com 'v', que
     * indica o que estava sendo compilado quando o processo caiu.
     */
    private fun guardSlot(file: File): String? = try {
        // Records are fixed 96-byte blocks, and trailing bytes of a partial block are ignored. The
        // name is the record decoded as ASCII up to its first NUL, starting with the 'v' byte
        // itself. A missing file or no marked record gives null.
        val bytes = file.readBytes()
        (0 until bytes.size / 96).map { bytes.copyOfRange(it * 96, it * 96 + 96) }
            .firstOrNull { it[0] == 'v'.code.toByte() }
            ?.let { String(it, Charsets.US_ASCII).substringBefore('\u0000') }
    } catch (_: Exception) {
        null
    }

    private fun lastLogLine(file: File): String? = try {
        // Keeps the text after the first "] " of the last non-blank line, capped at 120
        // characters; a line without that separator is kept whole.
        file.readLines().lastOrNull { it.isNotBlank() }?.substringAfter("] ")?.take(120)
    } catch (e: Exception) {
        null
    }

    /**
     * Same pattern as appLogTime, applied to the bracketed timestamp of game log lines.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    private fun timeOf(line: String): Long? = try {
        // Expects lines like "[<23-char timestamp>] text" and parses characters 1 to 23; lines of
        // 25 characters or fewer, or not starting with '[', yield null.
        if (line.length > 25 && line[0] == '[') timeFormat.parse(line.substring(1, 24))?.time else null
    } catch (e: Exception) {
        null
    }

    /**
     * Scans the log on every call and stops at the first matching line; a missing or unreadable
     * log counts as not found.
     */
    private fun logHas(log: File, marker: String): Boolean = try {
        log.isFile && log.useLines { lines -> lines.any { marker in it } }
    } catch (e: Exception) {
        false
    }

    internal fun parsePerf(log: File, renderer: String): JSONObject {
        // The log must exist, since readLines throws otherwise.
        val lines = log.readLines()
        // When the marker is absent, intro is -1, so drop(intro + 1) keeps every line.
        val intro = lines.indexOfFirst { "Title_Alpha" in it }
        val out = JSONObject().put("id", PERF).put("renderer", renderer).put("scene", "menu do titulo")
        // Measurement starts from the first timestamped line after the marker; with none, the
        // result is fail.
        val s = lines.drop(intro + 1).firstNotNullOfOrNull { timeOf(it) }
            ?: return out.put("status", "fail").put("message", "nao chegou ao titulo")
        // Os primeiros 10 s depois do titulo ficam fora da medicao.
        val measureStart = s + 10000

        // Intervalos em que o menu do app pausou o jogo; uma pausa sem retomada vai ate o fim.
        val pauseRanges = ArrayList<LongArray>()
        // Pauses are collected from the whole log, including before the title. A resume closes
        // only the most recent range, and only while it is still open, so repeated resumes do
        // nothing.
        for (line in lines) {
            val t = timeOf(line) ?: continue
            if ("swordman: pausa" in line) {
                pauseRanges.add(longArrayOf(t, Long.MAX_VALUE))
            } else if ("swordman: retoma" in line) {
                pauseRanges.lastOrNull()?.let { if (it[1] == Long.MAX_VALUE) it[1] = t }
            }
        }
        // Counts ranges still open or ending at or after the measurement start; e.g. a pause
        // closed 2 s before measureStart is not counted.
        val pauses = pauseRanges.count { it[1] >= measureStart }

        val fps = ArrayList<Double>()
        val gpu = ArrayList<Double>()
        val render = ArrayList<Double>()
        val main = ArrayList<Double>()
        var maxFrame = 0.0
        // Three log formats: renut windows (expected 10 s) give fps, render thread and GPU time;
        // game thread snapshots (10 s) give main thread and max frame time; dbz3 windows (5 s)
        // give fps, max frame and GPU time.
        val renutRx = Regex("""\[renut] ([\d.]+) s: \d+ game frames \(([\d.]+) fps\), render thread busy ([\d.]+) ms.*GPU ([\d.]+) ms a frame""")
        val snapRx = Regex("""game thread, ([\d.]+) s: \d+ frames, ([\d.]+) ms a frame from Swap to Swap \(most ([\d.]+) ms\)""")
        val dbzRx = Regex("""dbz3: perf fps=([\d.]+) .*window=([\d.]+)s max_frame_ms=([\d.]+) .*gpu_ms avg=([\d.]+)""")
        // janelas de medicao descartadas depois do inicio (parciais ou cruzando uma pausa)
        var dropped = 0

        // Only lines after the marker are scanned, and lines without a timestamp are skipped.
        for (line in lines.drop(intro + 1)) {
            val t = timeOf(line) ?: continue
            renutRx.find(line)?.groupValues?.let { g ->
                if (parsePerfUsable(
                        measureStart,
                        pauseRanges,
                        t,
                        g[1].toDouble(),
                        10.0,
                    )
                ) {
                    fps.add(g[2].toDouble())
                    render.add(g[3].toDouble())
                    gpu.add(g[4].toDouble())
                } else if (t >= measureStart) {
                    dropped++
                }
            }
            // Game thread snapshots that fail the check are never counted in windowsDropped.
            snapRx.find(line)?.groupValues?.let { g ->
                if (parsePerfUsable(
                        measureStart,
                        pauseRanges,
                        t,
                        g[1].toDouble(),
                        10.0,
                    )
                ) {
                    main.add(g[2].toDouble())
                    maxFrame = maxOf(maxFrame, g[3].toDouble())
                }
            }
            dbzRx.find(line)?.groupValues?.let { g ->
                if (parsePerfUsable(
                        measureStart,
                        pauseRanges,
                        t,
                        g[2].toDouble(),
                        5.0,
                    )
                ) {
                    fps.add(g[1].toDouble())
                    maxFrame = maxOf(maxFrame, g[3].toDouble())
                    gpu.add(g[4].toDouble())
                } else if (t >= measureStart) {
                    dropped++
                }
            }
        }

        out.put("pauses", pauses)
            .put("windowsDropped", dropped)
        // This note is appended to the pass message only.
        val pausas = if (pauses > 0) " (menu do app aberto ${pauses}x: janelas descartadas)" else ""
        // With no usable fps window the result is fail, and the message blames the app menu when
        // any pause reached the measurement.
        if (fps.isEmpty()) {
            return out.put("status", "fail").put(
                "message",
                if (pauses > 0) "interrompido: o menu do app foi aberto ${pauses}x" else "sem linhas de desempenho no log",
            )
        }

        val avg = fps.average()
        // seconds assumes 10 s windows for renut and 5 s otherwise, e.g. 6 renut windows give 60.
        // frameMsAvg comes from the fps average, e.g. 30 fps gives 33.3 ms.
        out.put("status", "pass").put("seconds", if (renderer == "renut") fps.size * 10 else fps.size * 5)
            .put("fpsAvg", round(avg))
            .put("fpsMinWindow", round(fps.minOrNull() ?: 0.0))
            .put("frameMsAvg", round(1000 / avg)).put("frameMsMax", round(maxFrame))
            .put("gpuMsAvg", round(gpu.average()))
        // Main and render thread averages are added only when their lines were found, which
        // depends on the log format.
        if (main.isNotEmpty()) out.put("mainThreadMsAvg", round(main.average()))
        if (render.isNotEmpty()) out.put("renderThreadMsAvg", round(render.average()))
        return out.put(
            "message",
            "${round(avg)} fps, GPU ${round(gpu.average())} ms (${renderer}, ${fps.size} janelas)$pausas",
        )
    }

    /**
     * Uma janela de medicao vale se tiver a duracao esperada (+-10%), comecar depois do inicio
     * da medicao e nao cruzar nenhuma pausa.
     */
    private fun parsePerfUsable(
        since: Long, pauses: List<LongArray>, lineTime: Long, span: Double, expectedS: Double
    ): Boolean {
        // Window length must be within 10% of expectedS, e.g. 9 to 11 s for 10.
        if (span < expectedS * 0.9 || span > expectedS * 1.1) return false // parcial
        // The line is stamped at the window end, so the start is the line time minus span; e.g.
        // span 10.2 s at time t starts at t - 10200 ms.
        val windowStart = lineTime - (span * 1000).toLong()
        if (windowStart < since) return false
        // A pause [a, b] overlaps the window [windowStart, lineTime] unless it starts after
        // lineTime or ends before windowStart; an open pause with b = Long.MAX_VALUE blocks every
        // window from its start on.
        return pauses.none { !(it[0] > lineTime || it[1] < windowStart) } // cruzou uma pausa
    }

    /**
     * One decimal, rounded half up: 29.46 becomes 294.6, rounds to 295 and returns 29.5.
     */
    private fun round(d: Double): Double = Math.round(d * 10) / 10.0

    /** Estado termico com previsao de 10 s e temperatura da bateria, para o resumo. */
    private fun thermal(ctx: Context): JSONObject {
        val out = JSONObject()
        val pm = ctx.getSystemService(PowerManager::class.java)
        out.put("status", pm.currentThermalStatus)
        // The argument is a forecast in seconds; NaN, meaning unavailable, is stored as -1.
        val headroom = pm.getThermalHeadroom(10).toDouble().takeIf { !it.isNaN() }
        out.put("headroom", headroom ?: -1.0)
        // A null receiver only reads the sticky battery broadcast without registering anything.
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (battery != null) {
            // The battery broadcast reports tenths of a degree, e.g. 312 becomes 31.2; a missing
            // extra leaves the field out.
            val temp = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
            if (temp != null) {
                out.put("batteryTempC", temp / 10.0)
            }
        }
        return out
    }

    /** Leitura termica instantanea, tomada durante a medicao de desempenho. */
    private fun thermalNow(ctx: Context): JSONObject {
        val pm = ctx.getSystemService(PowerManager::class.java)
        val out = JSONObject().put("status", pm.currentThermalStatus)
        // A forecast of 0 s gives the current headroom, sampled every 5 s by perfOnce.
        val headroom = pm.getThermalHeadroom(0).toDouble().takeIf { !it.isNaN() }
        out.put("headroom", headroom ?: -1.0)
        return out
    }

    /** Cores, frequencias maximas agrupadas em clusters, suporte a ADPF e ABIs. */
    private fun cpu(ctx: Context): JSONObject {
        val cores = JSONArray()
        val clusters = TreeMap<Long, ArrayList<Int>>()
        // The core count is clamped to 1..32, and cores are probed as cpu0 to cpu(n-1) in sysfs.
        val n = Runtime.getRuntime().availableProcessors().coerceIn(1, 32)
        for (i in 0 until n) {
            val root = "/sys/devices/system/cpu/cpu$i"
            // An unreadable or non-numeric frequency becomes 0, so such cores group together under
            // maxKHz 0.
            val max = File("$root/cpufreq/cpuinfo_max_freq").takeIf { it.canRead() }
                ?.readText()?.trim()?.toLongOrNull() ?: 0L
            val min = File("$root/cpufreq/cpuinfo_min_freq").takeIf { it.canRead() }
                ?.readText()?.trim()?.toLongOrNull() ?: 0L
            val online = File("$root/online").takeIf { it.canRead() }
                ?.readText()?.trim() != "0" // sem o arquivo, o core conta como ligado
            cores.put(
                JSONObject().put("id", i).put("maxKHz", max).put("minKHz", min).put("online", online)
            )
            // TreeMap keys are ascending, so clusters come out slowest first; e.g. max frequencies
            // 1800000 x4, 2400000 x3 and 3000000 x1 give three clusters in that order.
            clusters.getOrPut(max) { ArrayList() }.add(i)
        }
        val clusterArr = JSONArray()
        for ((maxKHz, ids) in clusters) {
            clusterArr.put(JSONObject().put("cores", JSONArray(ids)).put("maxKHz", maxKHz))
        }
        val adpf = JSONObject()
        // PerformanceHintManager exists from API 31; a missing service or any throw leaves rate at
        // -1, which is reported as unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            var rate = -1L
            try {
                ctx.getSystemService(PerformanceHintManager::class.java)?.let {
                    rate = it.preferredUpdateRateNanos
                }
            } catch (_: Throwable) {
            }
            adpf.put("supported", rate >= 0).put("preferredRateNs", rate)
        } else {
            adpf.put("supported", false)
        }
        return JSONObject()
            .put("cores", n)
            .put("coreList", cores)
            .put("clusters", clusterArr)
            .put("adpf", adpf)
            .put("abi", Build.SUPPORTED_ABIS.joinToString())
    }

    /**
     * Used both for the screen state at the start of run and for the gpu block of the summary.
     */
    fun gpu(): GpuFamily =
        GpuFamily.of(DriverRepository.gpuName(false), DriverRepository.activeDir() != null)

    private fun summary(ctx: Context, family: GpuFamily, dir: File, results: JSONArray): JSONObject {
        // Schema 1 tags the layout of summary.json for readers of the report.
        val out = JSONObject().put("schema", 1)
        // Local time with the zone offset that XXX appends, such as +03:00, or Z at zero offset.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
        iso.timeZone = TimeZone.getDefault()
        out.put("createdAt", iso.format(Date()))
        out.put("app", JSONObject().put("versionName", BuildConfig.VERSION_NAME).put("versionCode", BuildConfig.VERSION_CODE))
        // SOC fields come from Build on API 31 and later; older devices fall back to
        // DriverRepository.socName() and an empty manufacturer.
        val sdk = Build.VERSION.SDK_INT
        out.put(
            "device",
            JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                .put("device", Build.DEVICE)
                .put("soc", if (sdk >= Build.VERSION_CODES.S) Build.SOC_MODEL else DriverRepository.socName())
                .put("socManufacturer", if (sdk >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else "")
                .put("android", Build.VERSION.RELEASE).put("api", sdk),
        )
        out.put(
            "gpu",
            JSONObject().put("name", family.name).put("family", family.family)
                .put("knownProblem", family.knownProblem),
        )
        // A config that fails to load leaves settings with empty strings and renderer xenos.
        val config = try {
            GameConfig.load()
        } catch (e: Exception) {
            null
        }
        out.put(
            "settings",
            JSONObject()
                .put("renderer", if (config != null && config.useRenut) "renut" else "xenos")
                .put("resolution", config?.resolution?.label ?: "")
                .put("aspect", config?.aspect ?: "")
                .put("preset", config?.renutPreset ?: "")
                .put("frameRate", config?.frameRate?.toString() ?: "")
                .put("config", config?.toString() ?: ""),
        )
        val lib = DriverRepository.libraryIn(AppPaths.activeDriverDir)
        val kind = lib?.let { DriverRepository.kindOf(it.name) }
        // The driver type is judged from the library file in the active driver dir; no library
        // means the system driver.
        val active = when (kind) {
            null -> "system"
            DriverKind.TURNIP -> "turnip"
            DriverKind.RADV -> "radv"
            DriverKind.PANVK -> "panvk"
            else -> "other"
        }
        out.put("driver", JSONObject().put("active", active).put("name", DriverRepository.activeDir() ?: ""))
        out.put("cpu", cpu(ctx))
        // Byte counts are divided by 1048576 to give whole MB.
        val mem = ActivityManager.MemoryInfo()
        ctx.getSystemService(ActivityManager::class.java).getMemoryInfo(mem)
        out.put(
            "memory",
            JSONObject().put("totalMB", mem.totalMem / 1048576).put("availMB", mem.availMem / 1048576)
                .put("lowMemory", mem.lowMemory),
        )
        out.put("thermal", thermal(ctx))

        // Dados do Vulkan vindos do teste "info".
        val tests = (0 until results.length()).map { results.getJSONObject(it) }
        // Vulkan data come from the info test details and their first device entry; the block is
        // left out when info produced no details, such as after a crash.
        val details = tests.firstOrNull { it.optString("id") == "info" }?.optJSONObject("details")
        val dev = details?.optJSONArray("devices")?.optJSONObject(0)
        if (details != null) {
            out.put(
                "vulkan",
                JSONObject()
                    .put("apiVersion", dev?.optString("apiVersion"))
                    .put("deviceName", details.optString("deviceName"))
                    .put("vendorID", dev?.optString("vendorID"))
                    .put("deviceID", dev?.optString("deviceID"))
                    .put("driverID", details.opt("driverID"))
                    .put("driverName", details.optString("driverName"))
                    .put("driverInfo", details.optString("driverInfo"))
                    .put("driverVersion", dev?.optJSONObject("driverVersion")?.optString("hex"))
                    .put("driverVersionDecoded", dev?.optJSONObject("driverVersion")?.optString("decoded"))
                    .put("textureCompressionBC", details.opt("textureCompressionBC"))
                    .put("textureCompressionASTC_LDR", details.opt("textureCompressionASTC_LDR"))
                    .put("textureCompressionETC2", details.opt("textureCompressionETC2"))
                    .put("extensionsCount", dev?.optJSONObject("extensions")?.length() ?: 0),
            )
        }

        val testArr = JSONArray()
        // Only id, status, duration, message and a non-empty crashedAt are copied for each test;
        // the full results stay in tests/.
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            val t = JSONObject().put("id", r.optString("id"))
                .put("status", r.optString("status")).put("durationMs", r.opt("durationMs"))
                .put("message", r.optString("message"))
            r.optString("crashedAt").takeIf { it.isNotEmpty() }?.let { t.put("crashedAt", it) }
            testArr.put(t)
        }
        out.put("tests", testArr)
        // The full perf result, including variants and thermal snapshots, is embedded when its
        // file exists.
        val perf = File(dir, "tests/perf.json").takeIf { it.isFile }
        if (perf != null) {
            out.put("perf", JSONObject(perf.readText()))
        }
        try {
            // Written here so zip can include it; a failure just leaves it out of the report.
            File(dir, "aparelho.txt").writeText(LogExporter.deviceReport())
        } catch (e: Exception) {
        }
        return out
    }

    /** Monta o ZIP do relatorio e devolve nome e tamanho de cada entrada. */
    private fun zip(dir: File, out: File): List<Pair<String, Long>> {
        val entries = ArrayList<Pair<String, Long>>()
        // use closes the stream, which finishes the ZIP, before entries is returned.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(out))).use { zos ->
            fun add(name: String, bytes: ByteArray) {
                zos.putNextEntry(ZipEntry(name))
                zos.write(bytes)
                zos.closeEntry()
                // Records the stored size, after any trimming, for the screen.
                entries.add(name to bytes.size.toLong())
            }

            // Entry order: summary, device report, test results, logs, images, profile files, app
            // log, then renut_bad_pipelines.txt; every source is optional.
            File(dir, "summary.json").takeIf { it.isFile }?.let { add("summary.json", it.readBytes()) }
            File(dir, "aparelho.txt").takeIf { it.isFile }?.let { add("aparelho.txt", it.readBytes()) }
            File(dir, "tests").listFiles()?.sortedBy { it.name }?.forEach {
                add("tests/${it.name}", it.readBytes())
            }
            // logs longos: so o final
            File(dir, "logs").listFiles()?.sortedBy { it.name }?.forEach {
                var bytes = it.readBytes()
                // Logs over 2,000,000 bytes keep only their last 2,000,000 bytes.
                if (bytes.size > 2000000) {
                    bytes = bytes.copyOfRange(bytes.size - 2000000, bytes.size)
                }
                add("logs/${it.name}", bytes)
            }
            // PNG files written directly into dir go under images/.
            dir.listFiles()?.filter { it.name.endsWith(".png") }?.sortedBy { it.name }?.forEach {
                add("images/${it.name}", it.readBytes())
            }
            // Each prof_ dir contributes its files, except .tmp files and the go trigger, and each
            // file keeps at most its last 4,000,000 bytes.
            dir.listFiles()?.filter { it.isDirectory && it.name.startsWith("prof_") }
                ?.sortedBy { it.name }?.forEach { p ->
                    p.listFiles()
                        ?.filter { it.isFile && !it.name.endsWith(".tmp") && it.name != "go" }
                        ?.sortedBy { it.name }?.forEach {
                            var bytes = it.readBytes()
                            if (bytes.size > 4000000) {
                                bytes = bytes.copyOfRange(bytes.size - 4000000, bytes.size)
                            }
                            add("logs/${p.name}/${it.name}", bytes)
                        }
                }
            // Linhas do log do app com as tags relevantes, so desta rodada.
            try {
                val tags = listOf("[adpf]", "[launcher]", "[driver]", "[diag]", "[crash]", "[app]")
                // Keeps app log lines that carry one of the tags and whose leading timestamp is at
                // or after runStartedAt; any read or parse failure skips the whole app.log entry.
                val lines = AppPaths.appLog.readLines().filter { line ->
                    line.length > 23 && tags.any { it in line } &&
                        (appLogTime.parse(line.substring(0, 23))?.time ?: 0L) >= runStartedAt
                }
                if (lines.isNotEmpty()) {
                    add("logs/app.log", lines.joinToString("\n").toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
            }
            File(AppPaths.appDir, "cache/renut_bad_pipelines.txt").takeIf { it.isFile }?.let {
                add("logs/renut_bad_pipelines.txt", it.readBytes())
            }
        }
        return entries
    }
}
