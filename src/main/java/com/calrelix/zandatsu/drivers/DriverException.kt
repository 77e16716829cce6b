package com.calrelix.zandatsu.drivers

/**
 * Erros do instalador de drivers.
 */
class DriverException(val reason: Reason, detail: String = "") : Exception(detail) {
    /**
     * Callers branch on reason. detail only becomes the exception message.
     */
    enum class Reason { NO_LIBRARY, NOT_ZIP, IO, NETWORK, MIN_API, WRONG_GPU }
}
