package com.calrelix.zandatsu.diag

/**
 * Thin Kotlin↔native bridge to the engine's diagnostic tests (libmain, the same library that
 * GameLib loads for its JNI calls). Nothing here falls back: while the library is not reachable
 * each call throws UnsatisfiedLinkError, and the callers (DiagService, DiagRunner.runCpu) turn that
 * into the test's fail result.
 */
object DiagNative {
    /**
     * Runs one GPU test and writes `<outJsonPath>/<testName>.json`, plus its current step in
     * `<testName>.progress`. A null driver dir and name mean the system Vulkan driver.
     */
    @JvmStatic private external fun nativeRun(
        testName: String,
        outJsonPath: String,
        vkIcdDir: String,
        driverDir: String?,
        driverName: String?,
        optionsJson: String,
    )

    /** Runs one test in the calling process and returns its result as JSON text. */
    @JvmStatic private external fun nativeRunInProcess(testName: String, dir: String, options: String): String

    /** Blocks until the test ends; called on the :diag process' own thread. */
    fun run(
        testName: String,
        outJsonPath: String,
        vkIcdDir: String,
        driverDir: String?,
        driverName: String?,
        optionsJson: String,
    ) {
        // The :diag process loads nothing else, so the library is loaded here first; a repeated
        // load in the same process does nothing.
        System.loadLibrary("main")
        nativeRun(testName, outJsonPath, vkIcdDir, driverDir, driverName, optionsJson)
    }

    /** Blocks until the test ends; [dir] also receives `<testName>.progress`. */
    fun runInProcess(testName: String, dir: String, options: String): String {
        System.loadLibrary("main")
        return nativeRunInProcess(testName, dir, options)
    }
}
