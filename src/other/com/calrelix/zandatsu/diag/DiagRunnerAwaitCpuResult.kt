package com.calrelix.zandatsu.diag

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Bloco da fase cpu_cores que só espera o resultado entregue em [result]. */
internal fun <T> awaitCpuResult(result: CompletableDeferred<T>): suspend CoroutineScope.() -> T = {
    result.await()
}
