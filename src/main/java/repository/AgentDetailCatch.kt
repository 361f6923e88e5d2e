/*
 * Logs a failed GET flow's error message and stack trace, then rethrows it.
 */
package repository

suspend fun agentDetailCatch(error: Throwable) {
    println("HttpUtils: HTTP GET Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
