/*
 * Logs the error and its stack trace, then rethrows it unchanged.
 */
package repository

private suspend fun getPublicAgentsByDomainOnError(cause: Throwable) {
    println("HttpUtils: HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    throw cause
}
