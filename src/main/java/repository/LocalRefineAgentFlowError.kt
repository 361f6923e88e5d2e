/*
 * Logs the message and stack trace of a flow error, then rethrows it unchanged.
 */
package repository

/** 处理 Flow 错误 */
internal suspend inline fun localRefineAgentFlowError(e: Throwable) {
    println("HttpUtils: HTTP POST Flow Error: ${e.message}")
    e.printStackTrace()
    throw e
}
