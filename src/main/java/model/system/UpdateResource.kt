/*
 * Flags Python and Chrome updates, deriving automatic or manual install mode from each status
 * code.
 */
package model.system

data class UpdateResource(
    var isPython: Boolean = false,
    var isChrome: Boolean = false,
    var pythonStatus: Int = 0,
    var chromeStatus: Int = 0,   //1表示自动安装，2表示手动安装
) {
    /**
     * Any status besides 1 or 2 leaves both modes false.
     */
    val isPythonAuto : Boolean
        get() = isPython && pythonStatus == 1
    val isChromeAuto : Boolean
        get() = isChrome && chromeStatus == 1
    val isPythonManual : Boolean
        get() = isPython && pythonStatus == 2
    val isChromeManual : Boolean
        get() = isChrome && chromeStatus == 2
}
