/*
 * Logs a flow failure's message and stack trace, then rethrows it unchanged.
 */
package repository

suspend fun handlePublicAgentDetailFlowError(throwable: Throwable): Nothing {
    println("HttpUtils: HTTP GET Flow Error: ${throwable.message}")
    throwable.printStackTrace()
    throw throwable
}
