/*
 * Any collector can be the receiver, as in a flow's catch block; the Nothing type lets a call
 * stand for any value.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * GET 请求 Flow 的异常处理：记录日志后重新抛出
 * @param cause 异常
 */
fun FlowCollector<*>.logExecuteGetFlowError(cause: Throwable): Nothing {
    println("HttpUtils: HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    // Rethrown after logging, so the collector still receives the original failure.
    throw cause
}
