package repository

internal fun onExecutePostFailure(
    it:Throwable,
) {
    println("HttpUtils: HTTP POST Flow Error: ${it.message}")
    it.printStackTrace()
    // Rethrows after logging, so callers still see the original exception.
    throw it
}
