/*
 * Logs a flow failure and its stack trace, then rethrows it.
 */
package repository

internal suspend fun logBlockchainsFlowError(cause: Throwable) {
    println("HttpUtils: HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    throw cause
}
