/*
 * Prints the flow error and its stack trace, then rethrows it unchanged.
 */
package repository

/**
 * catch 分支：统一记录 Flow 错误并重新抛出。
 */
internal fun logDownloadAgentFileFlowError(error: Throwable) {
	println("HttpUtils: HTTP GET Flow Error: ${error.message}")
	error.printStackTrace()
	throw error
}
