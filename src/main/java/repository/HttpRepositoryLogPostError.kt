/*
 * Prints a POST flow error and its stack trace, then rethrows it.
 */
package repository

private fun logPostFlowError(error: Throwable): Nothing {
    println("HttpUtils: HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
