/*
 * Logs a failed GET's message and stack trace, then rethrows it unchanged.
 */
package repository

import utils.AppLog

internal suspend fun versionInfoCatchBlock(cause: Throwable) {
    AppLog.e(tag = "HttpUtils", msg = "HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    throw cause
}
