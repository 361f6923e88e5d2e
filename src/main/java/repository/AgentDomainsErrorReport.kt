/*
 * Logs a flow error's message and stack trace, then rethrows it unchanged.
 */
package repository

/**
 * 输出错误并重新抛出
 */
fun reportAgentDomainsFlowError(cause: Throwable): Nothing {
    println("HttpUtils: HTTP GET Flow Error: ${cause.message}")
    cause.printStackTrace()
    throw cause
}
