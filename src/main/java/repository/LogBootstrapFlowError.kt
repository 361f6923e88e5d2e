/*
 * Prints a flow failure and its stack trace, then rethrows it.
 */
package repository

private suspend fun logBootstrapFlowError(error: Throwable): Nothing {
    println("HttpUtils: HTTP GET Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
