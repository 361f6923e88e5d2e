/*
 * Prints a failed POST flow's message and stack trace, then rethrows the same throwable unchanged.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse

// 捕获 Flow 级别的异常，记录后重新抛出
suspend fun FlowCollector<ApiResponse<Any>>.logFinishAgentLocalExecutePostError( error: Throwable) {
    println("HttpUtils: HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
