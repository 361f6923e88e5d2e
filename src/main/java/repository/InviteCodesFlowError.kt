/*
 * Logs the flow failure and its stack trace, then rethrows it unchanged.
 */
package repository

import utils.AppLog

/**
 * Flow 结束时出现错误的统一处理。
 */
internal suspend fun logInviteCodesFlowError(cause: Throwable) {
    AppLog.e("HttpUtils", "HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    throw cause
}
