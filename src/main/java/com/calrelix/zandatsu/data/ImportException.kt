package com.calrelix.zandatsu.data

/**
 * Erro tipado da importação; `detail` leva dado extra e é a mensagem da exceção.
 */
class ImportException(val reason: Reason, val detail: String = "") : Exception(detail) {
    /**
     * reason is the category to branch on; detail defaults to empty, so the message may be blank.
     */
    enum class Reason {
        NO_XEX,
        NO_DATA_FOLDER,
        WRONG_REGION,
        BAD_XEX,
        NOT_A_DISC,
        MISSING_REQUIRED,
        NO_SPACE,
        IO,
        OTHER_GAME,
        MODIFIED_XEX,
        TRUNCATED,
        BAD_DATA,
        UNSUPPORTED_VERSION,
    }
}
