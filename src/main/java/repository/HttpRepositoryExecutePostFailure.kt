/*
 * The message goes to standard output and the stack trace to standard error.
 */
package repository

internal fun onExecutePostFailure(
    cause: Throwable,
) {
    println("HttpUtils: HTTP POST Flow Error: ${cause.message}")
    cause.printStackTrace()
    // Rethrows after logging, so callers still see the original exception.
    throw cause
}
