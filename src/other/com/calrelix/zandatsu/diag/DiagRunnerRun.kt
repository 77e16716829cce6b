package com.calrelix.zandatsu.diag

import android.content.Context
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.diag.DiagRunner.Item
import com.calrelix.zandatsu.diag.DiagRunner.State
import com.calrelix.zandatsu.diag.DiagRunner.Status
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** Roda a bateria inteira na ordem e monta o relatório. */
internal suspend fun DiagRunner.run(context: Context) {
    // A second call while a run is active returns at once, leaving the current state untouched.
    if (_state.value.running) return
    val gpu = gpu()
    runStartedAt = System.currentTimeMillis() - 1000
    _state.value = State(
        running = true,
        items = ORDER.map { Item(it) },
        gpu = gpu,
    )

    // Minute resolution: two runs started in the same minute share this folder, and the later one
    // wipes the earlier.
    val ts = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date())
    val root = File(AppPaths.appDir, "diag")
    val runDir = File(root, "run-$ts").apply {
        deleteRecursively()
        mkdirs()
        File(this, "logs").mkdirs()
    }
    AppLog.i("diag", "teste de GPU: ${gpu.name} (${gpu.family}), pasta ${runDir.name}")

    val results = JSONArray()
    // options: only=a,b,c roda só o subconjunto indicado.
    // Sem esse campo, a bateria inteira.
    val only = options.split(';')
        .firstOrNull { it.startsWith("only=") }
        ?.substringAfter('=')
        ?.split(',')
        ?.toSet()
    for (id in ORDER) {
        update(id, Status.RUNNING)
        val res = try {
            when {
                // The only filter is checked first, so a skipped test never reaches its runner but
                // still gets a tests/ file.
                only != null && id !in only ->
                    JSONObject().put("id", id).put("status", "skip").put("message", "only")
                id == CPU -> runCpu(runDir)
                id in NATIVE -> runNative(context, runDir, id)
                id in GAME -> runGameShaders(context, runDir, id)
                else -> runPerf(context, runDir)
            }
        } catch (e: CancellationException) {
            throw e   // a cancelled run stops here
        } catch (e: Exception) {
            // Any other exception becomes a fail result so the remaining tests still run.
            JSONObject().put("id", id).put("status", "fail").put("message", "erro no app: ${e.message}")
        }
        if (id != PERF) results.put(res) // o "perf" não entra na lista de resultados
        // JSON por teste em tests/.
        File(runDir, "tests").mkdirs()
        File(runDir, "tests/$id.json").writeText(res.toString(1))
        // A missing or unknown status counts as FAIL.
        val status = when (res.optString("status")) {
            "pass" -> Status.PASS
            "fail" -> Status.FAIL
            "timeout" -> Status.TIMEOUT
            "crash" -> Status.CRASH
            "skip" -> Status.SKIP
            else -> Status.FAIL
        }
        // An empty or absent crashedAt is passed on as null.
        val sig = res.optString("crashedAt").ifEmpty { null }
        update(id, status, res.optString("message"), sig)
        AppLog.i("diag", "$id: ${res.optString("status")} ${res.optString("message")}")
    }

    val summary = summary(context, gpu, runDir, results)
    File(runDir, "summary.json").writeText(summary.toString(1))
    // Only lowercase letters, digits and hyphens survive; "Adreno 740" becomes "dreno740".
    val slug = gpu.family.replace(Regex("[^a-z0-9-]"), "")
    val zip = File(root, "zandatsu-diag_${slug}_$ts.zip")
    val parts = zip(runDir, zip)
    // zips antigos: além do novo, só os dois mais recentes ficam.
    root.listFiles()
        ?.filter { it.name.startsWith("zandatsu-diag_") && it != zip }
        ?.sortedBy { it.lastModified() }
        ?.dropLast(2)   // guarda o zip novo + 2 anteriores
        ?.forEach { it.delete() }

    _state.value = _state.value.copy(
        running = false,
        zipFile = zip,
        zipParts = parts,
        summary = summary,
    )
    AppLog.i("diag", "teste de GPU: ${zip.name} (${zip.length() / 1024} KB)")
}
