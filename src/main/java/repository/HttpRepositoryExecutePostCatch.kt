/*
 * Logs a failed POST flow's message and stack trace, then rethrows the same error.
 */
package repository

import utils.AppLog

private const val TAG = "HttpUtils"

private fun logPostFlowError(error: Throwable): Nothing {
    AppLog.e(TAG, "HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
