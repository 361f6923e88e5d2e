/*
 * Prints log lines to standard output as level/tag: message, e.g. w("Net", "timeout") prints
 * "W/Net: timeout".
 */
package utils

object AppLog {
    fun d(tag: String, msg: String) = log("D", tag, msg)

    fun i(tag: String, msg: String) = log("I", tag, msg)

    fun w(tag: String, msg: String) = log("W", tag, msg)

    fun e(tag: String, msg: String) = log("E", tag, msg)

    private fun log(level: String, tag: String, msg: String) = println("$level/$tag: $msg")
}
