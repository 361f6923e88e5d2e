package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse
import model.system.RuntimeVersionResp

/**
 * 参数：
 * - flowCollector (FlowCollector<ApiResponse<RuntimeVersionResp>>): catch 的接收者，本函数不使用。
 * - cause (Throwable): 上游抛出的异常对象。
 * 执行流程：
 * 1) 记录流错误日志并打印异常堆栈。
 * 2) 原样抛出异常，保留原有错误语义。
 * - 异常捕获与安全机制：不额外捕获，直接向上传递异常。
 * 返回结果：无返回值，错误处理函数始终通过 throw 结束执行。
 */
internal fun FlowCollector<ApiResponse<RuntimeVersionResp>>.logRuntimeVersionFlowError(cause: Throwable) {
    println("HttpUtils: HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    // Rethrow so the collector still sees the failure; this handler only logs and never swallows
    // it.
    throw cause
}
