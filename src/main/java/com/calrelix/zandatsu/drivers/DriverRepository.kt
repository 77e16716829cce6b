package com.calrelix.zandatsu.drivers

import android.content.Context
import android.net.Uri
import android.os.Build
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.Http
import java.io.BufferedInputStream
import java.io.File
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/** Поставщики драйверов: онлайн-источники, backend'ы Vulkan и установка пакетов. */
object DriverRepository {

    // ── Онлайн-источники драйверов ─────────────────────────────────────────────

    /** Источники Turnip для Adreno. */
    val TURNIP_SOURCES = listOf(
        DriverSource("alpha-builder", "turnip-release", "Alpha Builder — Turnip"),
        DriverSource("beta-builder", "freedreno_turnip-CI", "beta-builder — Turnip CI"),
        DriverSource("gamma-builder", "AdrenoToolsDrivers", "gamma-builder — AdrenoTools Drivers"),
        DriverSource("delta-builder", "armsx2-turnip", "ARMSX2 — Turnip (Adreno 6xx/7xx)", "ARMSX2"),
    )

    /** Источники RADV для Xclipse. */
    val RADV_SOURCES = listOf(
        DriverSource("epsilon-builder", "radv-xclipse", "epsilon-builder — RADV Xclipse", "epsilon-builder"),
        DriverSource("zeta-builder", "radv-xclipse", "zeta-builder — RADV Xclipse", "zeta"),
    )

    /** Источники PanVK для Mali. */
    val PANVK_SOURCES = listOf(
        DriverSource("epsilon-builder", "mali-panvk", "epsilon-builder — PanVK (Mali)", "epsilon-builder"),
        DriverSource(
            "eta-builder", "panvk-kbase-android",
            "eta — PanVK kbase (Mali)", "eta",
            Regex(""),
        ),
    )

    // ── Модели SoC с GPU Xclipse (Samsung Exynos) ──────────────────────────────
    private val XCLIPSE_SOCS = listOf(
        "S5E9925", "S5E9945", "S5E9955", "S5E9965",
        "S5E8845", "S5E8855",
    )

    // ── Чтение уже установленных драйверов ─────────────────────────────────────

    /** Все установленные драйверы, по имени. */
    fun installed(): List<InstalledDriver> {
        // A missing or unreadable drivers folder yields an empty list.
        val dirs = AppPaths.driversDir.listFiles()?.filter { it.isDirectory } ?: return emptyList()
        return dirs.mapNotNull(::readInstalled).sortedBy { it.name }
    }

    private fun readInstalled(dir: File): InstalledDriver? {
        val meta = readMeta(dir)
        // Folders without any .so are not reported as drivers.
        val library = libraryIn(dir) ?: return null
        return InstalledDriver(
            dir,
            meta?.optString("name")?.takeIf { it.isNotBlank() } ?: dir.name,
            meta?.optString("description").orEmpty(),
            meta?.optString("driverVersion").orEmpty(),
            meta?.optString("author").orEmpty(),
            library,
            kindOf(library.name),
            meta?.optInt("minApi", 0) ?: 0,
        )
    }

    private fun readMeta(dir: File): JSONObject? {
        val file = File(dir, "meta.json").takeIf { it.isFile } ?: return null
        // Unreadable or malformed meta.json is treated as absent.
        return try { JSONObject(file.readText()) } catch (_: Exception) { null }
    }

    /** vulkan .so в папке драйвера — из meta.json или первый по алфавиту. */
    fun libraryIn(dir: File): File? {
        // Only the leaf of libraryName is used, so "lib/libvulkan.so" resolves to
        // dir/libvulkan.so. A missing or empty name falls through to the scan.
        readMeta(dir)?.optString("libraryName")?.let { name ->
            val leaf = name.substringAfterLast('/')
            val candidate = File(dir, leaf)
            if (leaf.isNotEmpty() && candidate.isFile) return candidate
        }
        val libs = dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".so") }?.sortedBy { it.name }
            ?: return null
        // Предпочитаем vulkan.* и libvulkan*, иначе берём первый .so по алфавиту.
        return libs.firstOrNull { it.name.startsWith("vulkan.") || it.name.startsWith("libvulkan") }
            ?: libs.firstOrNull()
    }

    /** Активный драйвер: папка либо null. */
    fun activeDir(): String? {
        val lib = AppPaths.activeDriverDir.listFiles()?.firstOrNull { it.name.endsWith(".so") }
            ?: return null
        val src = File(AppPaths.activeDriverDir, ".source")
        // Without .source this falls back to the .so file name, which will not match any folder
        // name.
        return if (src.isFile) src.readText().trim() else lib.name
    }

    /** Kind активного драйвера — по имени .so в папке. */
    fun activeKind(): DriverKind? = libraryIn(AppPaths.activeDriverDir)?.let { kindOf(it.name) }

    /** Kind .so-файла по его имени. */
    fun kindOf(libraryName: String): DriverKind {
        val n = libraryName.lowercase()
        return when {
            // The first match wins, checking RADV, then PanVK, then Turnip. "libvulkan_radv.so" is
            // RADV even if the name also contains "adreno".
            n.contains("radeon") || n.contains("radv") -> DriverKind.RADV
            n.contains("panfrost") || n.contains("panvk") -> DriverKind.PANVK
            n.contains("freedreno") || n.contains("turnip") || n.contains("adreno") -> DriverKind.TURNIP
            else -> DriverKind.OTHER
        }
    }

    // ── Активация / удаление ───────────────────────────────────────────────────

    /**
     * Включить установленный драйвер: его файлы копируются в active-папку.
     * Если meta.json нет, он создаётся; в .source записывается имя папки драйвера.
     */
    fun activate(driver: InstalledDriver) {
        val active = AppPaths.activeDriverDir
        // Wiping first removes files left by the previous driver. It also matters for copyTo,
        // which throws when the target file already exists.
        active.deleteRecursively()
        active.mkdirs()
        driver.dir.listFiles()?.forEach { f ->
            if (f.isFile && !f.name.startsWith(".")) f.copyTo(File(active, f.name))
        }
        // Гарантируем наличие meta.json с libraryName — читалка по нему находит .so.
        if (!File(active, "meta.json").isFile) {
            File(active, "meta.json").writeText(
                JSONObject()
                    .put("name", driver.name)
                    .put("libraryName", driver.library.name)
                    .toString(2),
            )
        }
        // Written last. activeDir reads it to map the active copy back to its folder in drivers/.
        File(active, ".source").writeText(driver.dir.name)
    }

    /** Выключить активный драйвер — активная папка очищается. */
    fun deactivate() {
        AppPaths.activeDriverDir.deleteRecursively()
    }

    /** Удалить драйвер целиком; дезактивируем, если он был активен. */
    fun delete(driver: InstalledDriver) {
        // activeDir returns the .source contents, i.e. the folder name, so this matches only the
        // driver activated from this folder.
        if (activeDir() == driver.dir.name) deactivate()
        driver.dir.deleteRecursively()
    }

    // ── Установка / скачивание ─────────────────────────────────────────────────

    /** Проверяет/устанавливает локальный файл `.zip` или `.so` в drivers/. */
    @Throws(DriverException::class)
    fun importUri(context: Context, uri: Uri, displayName: String): InstalledDriver {
        // The timestamp keeps two imports of the same display name apart. The finally block
        // removes the copy whether or not install succeeds.
        val tmp = File(AppPaths.cacheDir, "drivers/import_${System.currentTimeMillis()}_${fileNameOf(displayName)}")
        tmp.parentFile?.mkdirs()
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            } ?: throw DriverException(DriverException.Reason.IO, displayName)
            return installFile(tmp, displayName)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Скачивает пакет драйвера и ставит его в drivers/.
     * [onProgress] передаётся в загрузчик Http.
     */
    fun download(asset: DriverAsset, onProgress: (received: Long, total: Long) -> Unit): InstalledDriver {
        val tmp = File(AppPaths.cacheDir, "drivers/${fileNameOf(asset.name)}")
        try {
            // Only transfer failures become NETWORK. Errors from installFile below pass through
            // with their own reason.
            Http.download(asset.url, tmp, onProgress)
        } catch (e: Exception) {
            throw DriverException(DriverException.Reason.NETWORK, e.message ?: "")
        }
        try {
            return installFile(tmp, asset.name)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Проверяет формат (.zip или .so) и ставит в drivers/. Имя папки драйвера —
     * имя файла без расширения.
     */
    private fun installFile(file: File, displayName: String): InstalledDriver {
        // "turnip-v1.2.zip" gives "turnip-v1.2". A name with no dot is kept whole.
        val safeName = fileNameOf(displayName.substringBeforeLast('.'))
        // If "turnip" exists this gives "turnip_2", then "turnip_3", and so on.
        val target = uniqueDir(safeName)
        target.mkdirs()
        try {
            if (displayName.endsWith(".so")) {
                // Одиночная .so — принимаем как есть.
                val libName = fileNameOf(displayName)
                file.copyTo(File(target, libName))
                File(target, "meta.json").writeText(
                    JSONObject().put("name", safeName).put("libraryName", libName).toString(2),
                )
            } else {
                // Распаковка .zip — напрямую в target, без вложенных папок.
                var entries = 0
                ZipInputStream(BufferedInputStream(file.inputStream(), DEFAULT_BUFFER_SIZE)).use { zin ->
                    while (true) {
                        val entry = zin.nextEntry ?: break
                        if (entry.isDirectory) continue
                        val rawName = entry.name
                        // Only the leaf name is kept, so "lib/arm64/libvulkan.so" lands as
                        // target/libvulkan.so and no entry path can point outside target.
                        val leafName = rawName.substringAfterLast('/', rawName)
                        // Skips entries whose name ends in '/' and hidden names. activate ignores
                        // dot files too, and .source is written by activate itself, so a package
                        // cannot supply it.
                        if (leafName.isEmpty() || leafName.startsWith(".")) continue
                        File(target, leafName).outputStream().use { zin.copyTo(it) }
                        entries++
                    }
                }
                // Counts only files actually written. An archive holding only folders or hidden
                // files is rejected as NOT_ZIP, the same as a non-zip.
                if (entries == 0) throw DriverException(DriverException.Reason.NOT_ZIP, displayName)
            }
            // Null when no .so ended up in target.
            val installed = readInstalled(target)
                ?: throw DriverException(DriverException.Reason.NO_LIBRARY, displayName)
            // minApi is 0 when meta.json lacks it, so such packages pass on every API level.
            if (Build.VERSION.SDK_INT < installed.minApi) {
                throw DriverException(DriverException.Reason.MIN_API, installed.minApi.toString())
            }
            if (!fitsDevice(installed.kind)) {
                throw DriverException(DriverException.Reason.WRONG_GPU, displayName)
            }
            return installed
        } catch (e: DriverException) {
            target.deleteRecursively()
            throw e
        } catch (e: ZipException) {
            target.deleteRecursively()
            throw DriverException(DriverException.Reason.NOT_ZIP, displayName)
        } catch (e: Exception) {
            target.deleteRecursively()
            throw DriverException(DriverException.Reason.IO, e.message ?: "")
        }
    }

    /** Имя файла без разделителей пути и недопустимых символов. */
    private fun fileNameOf(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")

    /** Свободная папка для драйвера: name, name_2, name_3, ... */
    private fun uniqueDir(name: String): File {
        var candidate = File(AppPaths.driversDir, name)
        var i = 2
        while (candidate.exists()) { candidate = File(AppPaths.driversDir, "${name}_$i"); i++ }
        return candidate
    }

    // ── Просмотр релизов на GitHub ─────────────────────────────────────────────

    /**
     * Релизы из [source]; берутся только те, где есть .zip/.so-ассеты,
     * подходящие под assetFilter источника.
     */
    @Throws(DriverException::class)
    fun fetchReleases(source: DriverSource): List<DriverRelease> {
        val json = try {
            JSONArray(Http.getText(source.apiUrl))
        } catch (e: Exception) {
            throw DriverException(DriverException.Reason.NETWORK, e.message ?: "")
        }
        val releases = ArrayList<DriverRelease>()
        for (i in 0 until json.length()) {
            val r = json.getJSONObject(i)
            val assets = r.optJSONArray("assets") ?: JSONArray()
            val pkgs = buildList {
                for (a in 0 until assets.length()) {
                    val asset = assets.getJSONObject(a)
                    val name = asset.optString("name")
                    val isDriver = name.endsWith(".zip", true) || name.endsWith(".so")
                    // A source without a filter accepts every asset. Note ".zip" is matched
                    // case-insensitively but ".so" is not.
                    val matches = source.assetFilter?.containsMatchIn(name) ?: true
                    if (isDriver && matches) {
                        add(
                            DriverAsset(
                                name,
                                asset.optString("browser_download_url"),
                                asset.optLong("size"),
                            ),
                        )
                    }
                }
            }
            // Releases with no matching package are dropped entirely.
            if (pkgs.isEmpty()) continue
            releases.add(
                DriverRelease(
                    source,
                    r.optString("tag_name"),
                    r.optString("name").ifBlank { r.optString("tag_name") },
                    r.optString("published_at").take(10),
                    pkgs,
                ),
            )
        }
        return releases
    }

    // ── Пригодность устройству ─────────────────────────────────────────────────

    /** Производитель и модель SoC (до Android 12 — Build.HARDWARE). */
    fun socName(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE

    /**
     * Имя GPU из glGetString(GL_RENDERER), полученное короткой off-screen
     * EGL-инициализацией и кэшированное в internal storage.
     *
     * [mayProbe]=false — только читать кэш, ничего не запускать. true — при промахе
     * кэша один раз делаем probe через EGL.
     */
    @Volatile private var gpuNameCache: String? = null
    fun gpuName(mayProbe: Boolean = true): String {
        gpuNameCache?.let { return it }
        // Persistent cache (file) — переживает рестарты.
        val cacheFile = try { File(AppPaths.internalDir, "gpu_name.txt") } catch (_: Exception) { null }
        // Any read failure counts as a cache miss.
        val persisted = try { cacheFile?.takeIf { it.isFile }?.readText()?.trim() } catch (_: Exception) { null }
        if (persisted != null) {
            gpuNameCache = persisted
            return persisted
        }
        // Nothing is cached here, so a later call with mayProbe=true can still probe.
        if (!mayProbe) return ""
        val found = queryGlRenderer()
        // An empty result is cached in memory, so this process does not probe again. It is not
        // written to the file, so the next start retries.
        gpuNameCache = found
        if (found.isNotEmpty() && cacheFile != null) {
            try { cacheFile.writeText(found) } catch (_: Exception) {}
        }
        return found
    }

    /**
     * Короткий offscreen EGL-context: создаём pbuffer 1×1, берём GL_RENDERER,
     * тушим всё обратно. Возвращает пустую строку при неудаче.
     */
    private fun queryGlRenderer(): String {
        return try {
            val display = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // eglInitialize writes the major version into version[0] and the minor into
            // version[1].
            if (display == android.opengl.EGL14.EGL_NO_DISPLAY ||
                !android.opengl.EGL14.eglInitialize(display, version, 0, version, 1)
            ) return ""
            val configAttrs = intArrayOf(
                android.opengl.EGL14.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT,
                android.opengl.EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
            val numConfigs = IntArray(1)
            // At most one config is requested. numConfigs[0]==0 means none matched.
            if (!android.opengl.EGL14.eglChooseConfig(display, configAttrs, 0, configs, 0, 1, numConfigs, 0) ||
                numConfigs[0] == 0
            ) return ""
            val ctxAttrs = intArrayOf(
                android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, android.opengl.EGL14.EGL_NONE,
            )
            val ctx = android.opengl.EGL14.eglCreateContext(
                display, configs[0], android.opengl.EGL14.EGL_NO_CONTEXT, ctxAttrs, 0,
            )
            val surfAttrs = intArrayOf(
                android.opengl.EGL14.EGL_WIDTH, 1,
                android.opengl.EGL14.EGL_HEIGHT, 1,
                android.opengl.EGL14.EGL_NONE,
            )
            val surf = android.opengl.EGL14.eglCreatePbufferSurface(display, configs[0], surfAttrs, 0)
            var out = ""
            // If the context cannot be made current, out stays empty.
            if (android.opengl.EGL14.eglMakeCurrent(display, surf, surf, ctx)) {
                out = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER).orEmpty()
            }
            // Unbinds the context before destroying the surface and context.
            android.opengl.EGL14.eglMakeCurrent(
                display,
                android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_SURFACE,
                android.opengl.EGL14.EGL_NO_CONTEXT,
            )
            android.opengl.EGL14.eglDestroySurface(display, surf)
            android.opengl.EGL14.eglDestroyContext(display, ctx)
            out.trim()
        } catch (_: Throwable) { "" }
    }

    /** Стоит ли на устройстве Qualcomm SoC (Adreno) — по производителю SoC, HARDWARE и BOARD. */
    fun isAdreno(): Boolean {
        // SOC_MANUFACTURER exists only from API 31 (S). Older devices rely on HARDWARE and BOARD.
        val mf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else ""
        if (mf.equals("QTI", true) || mf.contains("qualcomm", true)) return true
        if (Build.HARDWARE.contains("qcom", true)) return true
        // Fallback по имени платы.
        return Build.BOARD.contains("msm", true) || Build.BOARD.contains("sm8", true)
    }

    /** Mali — по marker'у в имени GPU. mayProbe → за gpuName. */
    fun isMali(mayProbe: Boolean = true): Boolean =
        !isAdreno() && gpuName(mayProbe).contains("Mali", ignoreCase = true)

    /**
     * Mali-G с номером от 100 и выше либо G57/G68/G77/G78. Если gpuName пуст
     * или не Mali — false.
     */
    fun isMaliValhall(mayProbe: Boolean = true): Boolean {
        if (isAdreno()) return false
        // "Mali-G710 MC10" gives 710, which is Valhall. "Mali-G52" gives 52, which is not.
        val m = Regex("""Mali-G(\d+)""", RegexOption.IGNORE_CASE).find(gpuName(mayProbe)) ?: return false
        val n = m.groupValues[1].toIntOrNull() ?: return false
        return n >= 100 || n == 57 || n == 68 || n == 77 || n == 78
    }

    /** Стоит ли на устройстве Samsung Xclipse. mayProbe → за gpuName. */
    fun isXclipse(mayProbe: Boolean = true): Boolean {
        if (isAdreno()) return false
        // Сначала по имени GPU из renderer, затем по модели SoC.
        if (gpuName(mayProbe).contains("Xclipse", ignoreCase = true)) return true
        val model = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL ?: "" else ""
        // Prefix match, so variants such as "S5E9945X" also count.
        return XCLIPSE_SOCS.any { model.uppercase().startsWith(it) }
    }

    /**
     * Есть ли смысл предлагать вкладку "Драйверы" на этом устройстве —
     * хоть какой-то backend под этот GPU существует (Turnip/PanVK/RADV).
     */
    fun driversOffered(): Boolean = isAdreno() || isXclipse() || isMali()

    /** Подходит ли драйвер вида [kind] к GPU этого устройства. */
    fun fitsDevice(kind: DriverKind, mayProbe: Boolean = true): Boolean {
        // On Adreno, OTHER is accepted along with TURNIP. Only RADV and PanVK are refused.
        if (isAdreno()) return kind != DriverKind.RADV && kind != DriverKind.PANVK
        if (isXclipse(mayProbe)) return kind == DriverKind.RADV
        if (isMali(mayProbe))    return kind == DriverKind.PANVK
        // Unrecognised GPU: no driver kind fits, so installFile rejects every package as
        // WRONG_GPU.
        return false
    }

    /** Минимальный API, с которого предлагаются RADV-источники. */
    const val RADV_MIN_API = 34

    /** Источники под GPU устройства: первый подходящий список, иначе пусто. */
    fun sourcesForDevice(): List<DriverSource> = when {
        isAdreno() -> TURNIP_SOURCES
        // On Xclipse below RADV_MIN_API this branch fails and the Mali check is tried next.
        isXclipse() && Build.VERSION.SDK_INT >= RADV_MIN_API -> RADV_SOURCES
        isMali() -> PANVK_SOURCES
        else -> emptyList()
    }
}
