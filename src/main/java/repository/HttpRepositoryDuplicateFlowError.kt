/*
 * The message goes to standard output and the stack trace to standard error.
 */
package repository

/**
 * Logs and rethrows, so the flow still fails; never returns normally.
 */
public suspend inline fun logDuplicatePostFlowError(e: Throwable) {
    println("HttpUtils: HTTP POST Flow Error: ${e.message}")
    e.printStackTrace()
    throw e
}
