/*
 * Logs a flow error's message and stack trace, then rethrows it unchanged.
 */
package repository

fun logLocalBuildAgentFlowError(throwable: Throwable): Nothing {
    println("HttpUtils: HTTP GET Flow Error: ${throwable.message}")
    throwable.printStackTrace()
    throw throwable
}
