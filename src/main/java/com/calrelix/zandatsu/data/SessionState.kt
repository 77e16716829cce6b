package com.calrelix.zandatsu.data

import java.io.File

/** Чтение и запись logs/session.txt: состояние сеанса и время записи. */
object SessionState {
    enum class State { NONE, STARTING, RUNNING, ENDED }

    private fun sessionFile(appDir: File): File = File(File(appDir, "logs"), "session.txt")

    /** Состояние последнего сеанса; NONE — файла ещё нет, не распознали слово или ошибка чтения. */
    fun read(appDir: File = AppPaths.appDir): State {
        return try {
            val raw = sessionFile(appDir).takeIf { it.isFile }?.readText()
                ?.substringBefore(' ')?.trim() ?: return State.NONE
            State.entries.firstOrNull { it.name == raw } ?: State.NONE
        } catch (e: Exception) { State.NONE }
    }

    /** Время из session.txt (unix-ms), или 0. «RUNNING <ms>» / «ENDED <ms>». */
    fun time(appDir: File = AppPaths.appDir): Long = try {
        val f = sessionFile(appDir).takeIf { it.isFile }
        val line = f?.readText().orEmpty()
        // If there is no space the whole text is parsed, so a bare number is still read as the
        // time.
        line.substringAfter(' ', line).trim().toLongOrNull() ?: 0L
    } catch (e: Exception) { 0L }

    private fun write(appDir: File, state: State) {
        try {
            // Creates logs on first write; any failure is dropped, so read may still return the
            // older state.
            sessionFile(appDir).apply { parentFile?.mkdirs() }
                .writeText("${state.name} ${System.currentTimeMillis()}")
        } catch (e: Exception) {}
    }

    /** Отметить начало сеанса. */
    fun markStarting(appDir: File) = write(appDir, State.STARTING)

    /** Отметить, что сеанс идёт. */
    fun markRunning(appDir: File) = write(appDir, State.RUNNING)

    /** Отметить конец сеанса. */
    fun markEnded(appDir: File) = write(appDir, State.ENDED)

    /** Подтвердить завершение сеанса (записывает ENDED). */
    fun acknowledge(appDir: File = AppPaths.appDir) = write(appDir, State.ENDED)
}
