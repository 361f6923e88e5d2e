/*
 * Logs a flow failure with its stack trace, then rethrows it unchanged.
 */
package repository

internal fun logUserInfoFlowError(cause: Throwable) {
    println("HttpUtils: HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    throw cause
}
