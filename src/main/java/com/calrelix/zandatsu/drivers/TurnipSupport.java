/*
 * Identifies the device's GPU and turns it into Turnip driver advice. detect() gets an SoC string
 * from Build.SOC_MODEL, or else from a board-name lookup, and takes the first TABLE row whose key
 * prefixes it, returning an immutable Gpu. applyAutoEnv then edits a caller-supplied environment
 * map using that Gpu, the KGSL sysfs generation and vendor system properties. recommendedForRenut
 * and systemAndTurnipOk read the same Gpu. steps hands out one of two fixed bisection scripts.
 */
package com.calrelix.zandatsu.drivers;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Suporte ao Turnip (driver Vulkan Mesa para GPUs Adreno):
 * - Matriz de suporte: SoC -> GPU Adreno -> nivel de suporte Turnip ->
 *   builds conhecidas, para o aparelho detectado.
 * - Auto-env: acrescenta o TU_DEBUG sugerido, push_consts_per_stage e o
 *   limite de storage buffer de 512 MB no A6xx, e o enable_tp_ubwc_flag_hint
 *   (via FD_DEV_FEATURES) em ROMs OneUI/MIUI/HyperOS ou Adreno 740 Samsung.
 * - Roteiros de bisseccao por variaveis de ambiente.
 */
public final class TurnipSupport {

    /**
     * Support tier stored in each TABLE row; unlisted devices get EXPERIMENTAL or UNSUPPORTED
     * depending on isAdreno.
     */
    public enum Level { STABLE, EXPERIMENTAL, UNSUPPORTED }

    /**
     * Build-list labels shared by many TABLE rows; MAINLINE is also the fallback list for unlisted
     * Adreno devices.
     */
    private static final String A7_PATCH = "A710/A720 (Koru Gmem, Pellar)";
    private static final String GEN8 = "Gen8 (Tamsin Gen8, Lumen)";
    private static final String MAINLINE = "Mesa (Koru, Tamsin, Orvik)";

    // Roteiro de bisseccao: cada passo e um rotulo e as variaveis de ambiente
    // (separadas por ';') aplicadas naquela rodada.
    public static final String[][] BISECT = {
        {"0 base (nada mudado)", ""},
        {"1 sem dynamic rendering nem stencil export",
            "REX_VULKAN_DYNAMIC_RENDERING=false;REX_DBZ3_VK_DISABLE_EXTENSIONS=VK_EXT_shader_stencil_export"},
        {"2 ir3 nopreamble", "IR3_SHADER_DEBUG=nopreamble"},
        {"3 ir3 nouboopt", "IR3_SHADER_DEBUG=nouboopt"},
        {"4 ir3 nofp16", "IR3_SHADER_DEBUG=nofp16"},
        {"5 sysmem (sem GMEM)", "TU_DEBUG=sysmem"},
        {"6 sem UBWC nem LRZ", "TU_DEBUG=noubwc,nolrz"},
        {"7 BC descomprimido", "REX_VULKAN_MASK_FEATURES=textureCompressionBC"},
        {"8 memoria num so buffer de 512 MB", "REX_DBZ3_VK_MAX_STORAGE_BUFFER_RANGE_MB=512"},
        {"9 sem robustez (robustBufferAccess, VK_EXT_robustness2)",
            "REX_VULKAN_MASK_FEATURES=robustBufferAccess;REX_DBZ3_VK_DISABLE_EXTENSIONS=VK_EXT_robustness2"},
        {"10 sincronizacao total (flushall,syncdraw)", "TU_DEBUG=flushall,syncdraw"},
        {"11 depth float32", "REX_VULKAN_DISABLE_DEPTH_UNORM24=true"},
        {"12 sem passo 4 (render na textura)", "REX_DBZ3_RENDER_INTO_TEXTURE=false"},
        {"13 sem atalhos resolve->textura",
            "REX_DBZ3_DIRECT_RESOLVE_TEXTURE=0;REX_DBZ3_DIRECT_RESOLVE_SKIP_MEMORY=false"},
        {"14 sem render targets diretos", "REX_DBZ3_RT_DIRECT=false"},
        {"15 Xenia puro (sem otimizacoes)",
            "REX_DBZ3_RENDER_INTO_TEXTURE=false;REX_DBZ3_DIRECT_RESOLVE_TEXTURE=0;REX_DBZ3_DIRECT_RESOLVE_SKIP_MEMORY=false;REX_DBZ3_RT_DIRECT=false;REX_DBZ3_RESOLVE_DEDUPE=false;REX_DBZ3_SKIP_NULL_DRAWS=false;REX_DBZ3_DISCARD_FULL_OVERWRITE=false;REX_DBZ3_CLEAR_TO_1X=false;REX_DBZ3_HOIST_UPLOADS=false"},
        {"16 tudo do driver junto (sysmem, noubwc, nolrz, flushall, 512 MB)",
            "TU_DEBUG=sysmem,noubwc,nolrz,flushall,syncdraw;REX_DBZ3_VK_MAX_STORAGE_BUFFER_RANGE_MB=512"},
    };

    // Roteiro de bisseccao dos atalhos de render-to-texture.
    public static final String[][] BISECT_RTT = {
        {"0 base (atalhos ligados)", ""},
        {"1 atalhos sem imageStore (buffer + copia)", "REX_SWORDMAN_RTT_STORAGE=false"},
        {"2 atalhos, mas a memoria tambem escrita",
            "REX_DBZ3_DIRECT_RESOLVE_SKIP_MEMORY=false"},
        {"3 sem o atalho float/32_FLOAT (0110)", "REX_SWORDMAN_RTT_FLOAT=false"},
        {"4 sem imageStore e memoria escrita",
            "REX_SWORDMAN_RTT_STORAGE=false;REX_DBZ3_DIRECT_RESOLVE_SKIP_MEMORY=false"},
        {"5 sem imageStore, sem 0110",
            "REX_SWORDMAN_RTT_STORAGE=false;REX_SWORDMAN_RTT_FLOAT=false"},
        {"6 sem passo 4 nem resolves servidos (so os atalhos)",
            "REX_DBZ3_RENDER_INTO_TEXTURE=false;REX_DBZ3_RIT_SERVE_RESOLVES=false"},
        {"7 sem atalhos (referencia que desenha)",
            "REX_DBZ3_DIRECT_RESOLVE_TEXTURE=0"},
    };

    /**
     * Only the exact id "rtt" selects BISECT_RTT; any other value, including null, gets BISECT,
     * since the equals call runs on the literal and cannot throw on null.
     */
    public static String[][] steps(String scriptId) {
        return "rtt".equals(scriptId) ? BISECT_RTT : BISECT;
    }

    /**
     * Matriz SoC -> Adreno. A busca compara pelo prefixo do SoC, na ordem da
     * tabela.
     */
    private static final Object[][] TABLE = {
        // SoC, Adreno, gen, nivel, builds sugeridas, TU_DEBUG sugerido
        {"SM8850", 840, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
        {"SM8845", 829, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
        {"SM8750", 830, "a8xx", Level.EXPERIMENTAL, GEN8, "sysmem"},
        {"SM8735", 825, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
        {"SM7635", 810, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
        {"SM6650", 810, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
        {"SM8650", 750, "a7xx", Level.STABLE,       MAINLINE, ""},
        {"SM8635", 735, "a7xx", Level.STABLE,       MAINLINE, ""},
        {"SM8550", 740, "a7xx", Level.STABLE,       MAINLINE, ""},
        {"SM8475", 730, "a7xx", Level.STABLE,       MAINLINE, ""},
        {"SM8450", 730, "a7xx", Level.STABLE,       MAINLINE, ""},
        {"SM7475", 725, "a7xx", Level.STABLE,       MAINLINE, ""},
        {"SM7675", 732, "a7xx", Level.UNSUPPORTED,  "-", ""},
        {"SM7750", 722, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
        {"SM7550", 720, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
        {"SM7435", 710, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
        {"SM6475", 710, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
        {"SM6450", 710, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
        {"SM7450", 644, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM8350", 660, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM7325", 642, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM7350", 642, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM8250", 650, "a6xx", Level.STABLE,       "Orvik T19, Koru v24.3.0 R9", ""},
        {"SM8150", 640, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM7250", 620, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM7225", 619, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM7150", 618, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM7125", 618, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM6375", 619, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM6350", 619, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM4450", 613, "a6xx", Level.EXPERIMENTAL, "Lumen v30+", ""},
        {"SM4375", 619, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM4350", 619, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SM6150", 612, "a6xx", Level.EXPERIMENTAL, MAINLINE, ""},
        {"SM6225", 610, "a6xx", Level.STABLE,       "Orvik T19", ""},
        {"SM6125", 610, "a6xx", Level.STABLE,       "Orvik T19", ""},
        {"SM6115", 610, "a6xx", Level.STABLE,       "Orvik T19", ""},
        {"SM4250", 610, "a6xx", Level.STABLE,       "Orvik T19", ""},
        {"SDM845", 630, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SDM850", 630, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SDM710", 616, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SDM712", 616, "a6xx", Level.STABLE,       MAINLINE, ""},
        {"SDM670", 615, "a6xx", Level.STABLE,       MAINLINE, ""},
    };

    /** Reconhecimento por nome de placa quando o SOC_MODEL nao vem (aparelho velho). */
    private static final String[][] BOARDS = {
        {"pineapple", "SM8650"},
        {"kalama", "SM8550"},
        {"taro", "SM8450"},
        {"cape", "SM8475"},
        {"lahaina", "SM8350"},
        {"kona", "SM8250"},
        {"msmnile", "SM8150"},
        {"sdm845", "SDM845"},
        {"sun", "SM8750"},
        {"canoe", "SM8850"},
    };

    /**
     * Immutable detection result; empty strings and adreno 0 mark unknown values rather than null.
     */
    public static final class Gpu {
        public final String soc;
        public final int adreno;          // 0 = nao reconhecido
        public final String gen;          // a6xx/a7xx/a8xx
        public final Level level;
        public final String builds;       // builds sugeridas
        public final String tuDebug;      // workaround sugerido

        /**
         * No null checks here, yet toString calls isEmpty on soc, gen and tuDebug, so callers must
         * pass non-null strings; every value from detect is non-null.
         */
        public Gpu(String soc, int adreno, String gen, Level level, String builds, String tuDebug) {
            this.soc = soc;
            this.adreno = adreno;
            this.gen = gen;
            this.level = level;
            this.builds = builds;
            this.tuDebug = tuDebug;
        }

        @Override
        public String toString() {
            // Unknown parts print as "?", e.g. the unlisted non-Adreno case prints "SoC ? Adreno ?
            // (?) Turnip UNSUPPORTED", and the TU_DEBUG suffix appears only when a workaround is
            // suggested.
            return "SoC " + (soc.isEmpty() ? "?" : soc)
                    + " Adreno " + (adreno == 0 ? "?" : adreno)
                    + " (" + (gen.isEmpty() ? "?" : gen) + ") Turnip "
                    + level + (tuDebug.isEmpty() ? "" : " TU_DEBUG=" + tuDebug);
        }
    }

    private TurnipSupport() {}

    // --- Deteccao ---

    /** Detecta o aparelho: SoC pelo Build.SOC_MODEL (Android 12+); sem ele,
     *  procura pelo nome da placa/hardware. O SoC reportado continua o do
     *  SOC_MODEL. */
    public static Gpu detect() {
        // soc keeps the raw SOC_MODEL text and stays empty when the board fallback is used, so
        // Gpu.soc never holds the board-derived key.
        String soc = "";
        // SOC_MODEL exists only from API 31 on, so older releases skip it and use the board
        // fallback; so does a device that leaves it unset, where it reads Build.UNKNOWN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != null
                && !Build.UNKNOWN.equals(Build.SOC_MODEL)) soc = Build.SOC_MODEL;
        // Uppercasing lets a lowercase report such as "sm8550" still prefix-match the uppercase
        // TABLE keys; an empty probe triggers the board lookup.
        String probe = soc.toUpperCase(Locale.ROOT);
        if (probe.isEmpty()) {
            // Board and hardware names are joined and searched by substring, and the first BOARDS
            // row found wins, e.g. a board "kalama" gives probe "SM8550".
            String board = (Build.BOARD + " " + Build.HARDWARE).toLowerCase(Locale.ROOT);
            for (String[] bm : BOARDS) {
                if (board.contains(bm[0])) {
                    probe = bm[1];
                    break;
                }
            }
        }
        // Matching is by prefix in table order, so "SM8550-AB" hits the SM8550 row and yields
        // Adreno 740, a7xx, STABLE; an empty probe matches no row and falls through.
        for (Object[] e : TABLE) {
            if (probe.startsWith((String) e[0])) {
                // The casts depend on every TABLE row keeping the column order String, Integer,
                // String, Level, String, String.
                return new Gpu(soc, (Integer) e[1], (String) e[2], (Level) e[3],
                        (String) e[4], (String) e[5]);
            }
        }
        // Fora da tabela: Adreno recebe mainline como experimental.
        boolean adreno = DriverRepository.INSTANCE.isAdreno();
        // Unlisted devices get adreno 0 and an empty gen, so later a6xx handling can come only
        // from the sysfs generation.
        return new Gpu(soc, 0, "", adreno ? Level.EXPERIMENTAL : Level.UNSUPPORTED,
                adreno ? MAINLINE : "-", "");
    }

    /** /dev/kgsl-3d0 existe: so GPU Adreno responde. */
    public static boolean hasKgsl() {
        // Only the existence of the device node is checked; it is not opened.
        return new File("/dev/kgsl-3d0").exists();
    }

    /** Geracao da KGSL lida no sysfs: gpu_model "Adreno740" -> 7.
     *  Zero no que nao sabemos. */
    public static int kgslGeneration() {
        // Any failure, such as a missing file or a digit run too long for an int, is swallowed and
        // ends at the return 0 below.
        try (BufferedReader r = new BufferedReader(
                new FileReader("/sys/class/kgsl/kgsl-3d0/gpu_model"))) {
            String line = r.readLine();
            if (line == null) return 0;
            Matcher m = Pattern.compile("(\\d+)").matcher(line);
            // The first digit run is divided by 100, so "Adreno740" gives 740 and then 7, and
            // "Adreno610v2" gives 610 and then 6.
            if (m.find()) return Integer.parseInt(m.group(1)) / 100;
        } catch (Exception ignored) {
        }
        return 0;
    }

    // --- Auto-env ---

    public static void applyAutoEnv(Gpu gpu, Map<String, String> env) {
        // On non-Adreno devices the map is left untouched, whatever the Gpu says.
        if (!DriverRepository.INSTANCE.isAdreno()) return;
        if (!gpu.tuDebug.isEmpty()) {
            String current = env.get("TU_DEBUG");
            // A table suggestion is appended after any existing value with a comma, e.g. "noubwc"
            // plus "sysmem" gives "noubwc,sysmem"; duplicates are not checked at this step.
            env.put("TU_DEBUG", current != null && !current.isEmpty()
                    ? current + "," + gpu.tuDebug : gpu.tuDebug);
        }
        // A6xx is recognised from the table gen or from sysfs generation 6, so an unlisted device
        // whose gpu_model reads "Adreno618" still qualifies; each kgslGeneration call reads sysfs
        // again.
        if ("a6xx".equals(gpu.gen) || kgslGeneration() == 6) {
            String current = env.get("TU_DEBUG");
            if (current != null && !current.isEmpty()) {
                // The substring check keeps the flag from being added twice when the map already
                // carries it.
                env.put("TU_DEBUG", !current.contains("push_consts_per_stage")
                        ? current.concat(",push_consts_per_stage") : current);
            } else {
                env.put("TU_DEBUG", "push_consts_per_stage");
            }
        }
        // The 512 MB limit is only a default; a value already in the map is kept.
        if (("a6xx".equals(gpu.gen) || kgslGeneration() == 6)
                && !env.containsKey("REX_DBZ3_VK_MAX_STORAGE_BUFFER_RANGE_MB")) {
            env.put("REX_DBZ3_VK_MAX_STORAGE_BUFFER_RANGE_MB", "512");
        }
        // && binds tighter than ||, so either a vendor ROM alone or Adreno 740 with that
        // manufacturer sets the flag, replacing any FD_DEV_FEATURES value already present.
        if (vendorOsNeedsUbwcHint()
                || gpu.adreno == 740 && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            env.put("FD_DEV_FEATURES", "enable_tp_ubwc_flag_hint=1");
        }
    }

    /** Le uma propriedade do sistema via reflexao; vazio em erro. */
    private static String sysProp(String key) {
        // SystemProperties is not part of the public SDK, so it is reached by reflection; a
        // missing class or method, or any invocation error, yields an empty string.
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            if (value == null) return "";
            return value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** ROMs OneUI, HyperOS ou MIUI. */
    private static boolean vendorOsNeedsUbwcHint() {
        // Presence of any one of these properties with a non-empty value returns true at once; the
        // remaining keys are not read.
        String[] keys = {"ro.build.version.oneui", "ro.mi.os.version.name", "ro.mi.os.version.code",
                "ro.miui.ui.version.name", "ro.miui.ui.version.code"};
        // Any non-empty property is enough to return true.
        for (int i = 0; i < keys.length; i++) {
            if (!sysProp(keys[i]).isEmpty()) return true;
        }
        return false;
    }

    // --- Build auto ---

    private static final String ARMSX2 = "Turnip ARMSX2";
    private static final String MRPURPLE = "Turnip Orvik T19";
    private static final String GEN8_V38 = "Turnip Gen8 V38";

    /** Recomendacao por GPU; fora dos casos especiais, as builds da matriz. */
    public static String recommendedForRenut(Gpu gpu) {
        // Checks run in order, so 650 takes its special build before the ranges, e.g. 720 gives
        // ARMSX2, 730 falls through to the table builds, and 0 gives the fallback list ("-" or
        // MAINLINE).
        int a = gpu.adreno;
        if (a == 650) return MRPURPLE;
        if (a >= 800) return GEN8_V38;
        if (a >= 700 && a < 730) return ARMSX2;
        return gpu.builds;
    }

    /** Adreno 730 ou superior. */
    public static boolean systemAndTurnipOk(Gpu gpu) {
        // Unrecognised GPUs carry adreno 0 and therefore return false.
        return gpu.adreno >= 730;
    }
}
