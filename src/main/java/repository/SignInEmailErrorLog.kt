/*
 * Prints the error message and stack trace for a failed signIn email flow, then rethrows the same
 * throwable so the flow still fails.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.user.SignInEmailResp

/**
 * signIn email 请求链路的异常统一日志输出，输出后重新抛出。
 *
 * @param error 请求期间发生的异常。
 */
suspend fun FlowCollector<ApiResponse<SignInEmailResp>>.logSignInEmailFlowError(error: Throwable) {
    println("HttpUtils: HTTP POST Flow Error: ${error.message}")
    error.printStackTrace()
    throw error
}
