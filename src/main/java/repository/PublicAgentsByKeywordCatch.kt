/*
 * Logs a failure's message and stack trace, then rethrows it unchanged.
 */
package repository

fun rethrowPublicAgentsByKeywordFailure(cause: Throwable): Nothing {
    println("HttpUtils: HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    throw cause
}
