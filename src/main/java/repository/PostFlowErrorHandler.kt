/*
 * Logs a failed POST flow's error and stack trace, then rethrows it unchanged so the collector
 * still fails.
 */
package repository

import model.ApiResponse
import kotlinx.coroutines.flow.FlowCollector
import utils.AppLog

internal suspend inline fun FlowCollector<ApiResponse<Any>>.handlePostFlowError(error: Throwable): Nothing {
    AppLog.e("HttpUtils", "HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
