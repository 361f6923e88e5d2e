/*
 * Logs a flow error's message and stack trace to the console, then rethrows the same throwable.
 */
package repository

suspend fun autoPilotFlowErrorHandler(e: Throwable) {
    println("HttpUtils: HTTP POST Flow Error: ${e.message}")
    e.printStackTrace()
    throw e
}
