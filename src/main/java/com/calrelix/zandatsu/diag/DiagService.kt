package com.calrelix.zandatsu.diag

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import android.system.Os
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.drivers.DriverKind
import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.drivers.TurnipSupport
import java.io.File
import org.json.JSONObject

/**
 * Roda um teste de diagnóstico numa thread própria e encerra o processo ao terminar.
 * Se o teste falhar com exceção, grava um resultado `fail` em `<out>/<test>.json`.
 */
class DiagService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a test name or output folder nothing starts, and START_NOT_STICKY stops a
        // restart with a null intent.
        val test = intent?.getStringExtra(EXTRA_TEST) ?: return START_NOT_STICKY
        val out = intent.getStringExtra(EXTRA_OUT) ?: return START_NOT_STICKY
        val options = intent.getStringExtra(EXTRA_OPTIONS).orEmpty()
        Thread({
            try {
                val (driverDir, driverName) = prepareDriver()
                DiagNative.run(
                    testName = test,
                    outJsonPath = out,
                    vkIcdDir = applicationInfo.nativeLibraryDir,
                    driverDir = driverDir,
                    driverName = driverName,
                    optionsJson = options,
                )
            } catch (t: Throwable) {
                // Writing the fail result may itself throw, for example if the output folder is
                // missing. It is swallowed so stopSelf and the kill still run.
                try {
                    File(out, "$test.json").writeText(
                        JSONObject().put("id", test).put("status", "fail")
                            .put("message", "erro no app: ${t.javaClass.simpleName}: ${t.message}")
                            .toString()
                    )
                } catch (_: Exception) { }
            }
            // This is reached after both success and failure.
            stopSelf()
            // processo dedicado só a isto: encerrar sempre
            Process.killProcess(Process.myPid())
        }, "diag-$test").start()
        return START_NOT_STICKY
    }

    /**
     * Copia os `.so` do driver ativo para `files/diag_driver` e, para Turnip, aplica as
     * variáveis de ambiente automáticas. Devolve a pasta (com `/` no fim) e o nome da
     * biblioteca, ou `null` nos dois quando não há driver compatível com o aparelho.
     */
    private fun prepareDriver(): Pair<String?, String?> {
        val activeDir = AppPaths.activeDriverDir
        val file = DriverRepository.libraryIn(activeDir) ?: return null to null
        val kind = DriverRepository.kindOf(file.name)
        if (!DriverRepository.fitsDevice(kind, false)) return null to null
        // The folder is cleared first so no .so files from an earlier driver remain. copyTo does
        // not overwrite and would throw on an existing file.
        val localDir = File(filesDir, "diag_driver").apply { deleteRecursively(); mkdirs() }
        activeDir.listFiles()?.filter { it.isFile && it.name.endsWith(".so") }
            ?.forEach { it.copyTo(File(localDir, it.name)) }
        // Turnip: aplica as variáveis de ambiente derivadas do aparelho
        // (ver TurnipSupport.applyAutoEnv); falhas na detecção são ignoradas.
        if (kind == DriverKind.TURNIP) {
            val env = HashMap<String, String>()
            // If detection throws, any entries already put into env are still applied below.
            runCatching { TurnipSupport.applyAutoEnv(TurnipSupport.detect(), env) }
            // The variables are set in this process before DiagNative.run, so the native test sees
            // them. They end when the process is killed.
            for ((k, v) in env) Os.setenv(k, v, true)
        }
        // For example, this returns ".../files/diag_driver/" and the library file name.
        return (localDir.absolutePath + "/") to file.name
    }

    companion object {
        const val EXTRA_TEST = "test"
        const val EXTRA_OUT = "out"
        const val EXTRA_OPTIONS = "options"
        const val PROCESS_SUFFIX = ":diag"
    }
}
