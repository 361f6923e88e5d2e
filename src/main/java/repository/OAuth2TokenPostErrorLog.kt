/*
 * Prints the flow error and its stack trace, then rethrows it.
 */
package repository

internal fun logOAuth2TokenPostFlowError(error: Throwable): Nothing {
    println("HttpUtils: HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
