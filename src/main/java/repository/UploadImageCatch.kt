/*
 * Logs the error message and stack trace, then rethrows it.
 */
package repository

suspend fun uploadImageOnError(error: Throwable) {
    println("HttpUtils: HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
