package utils.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * launch 扩展
 *
 *   - 异常直接抛出
 *   - 执行完成后置状态
 *   - 扩展开始函数
 *   - 扩展结束函数
 */
fun CoroutineScope.launchEx(
    context: CoroutineContext = EmptyCoroutineContext,
    onStart: CoroutineScope.() -> Unit = {},
    onEnd: CoroutineScope.() -> Unit = {},
    onRunning: CoroutineScope.(Boolean) -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
): Job = this.launch(context) {
    // The error is held so that onRunning(false) and onEnd run even when onStart or block throws.
    suspend {
        var error: Throwable? = null
        try {
            onStart()
            onRunning(true)
            block()
        } catch (e: Throwable) {
            error = e
        }
        // If the job is cancelled, delay throws here, skipping onRunning(false) and onEnd.
        delay(1)
        onRunning(false)
        onEnd()

        // The error is rethrown only after the callbacks, so the failure still reaches the parent
        // scope.
        error?.apply {
            throw this
        }
    }.invoke()
}

/**
 * launchEx on the given scope, with the loading switch and the block under the names callers use:
 * the switch gets true before the block and false after it.
 */
fun launchEx(
    scope: CoroutineScope,
    setLoading: (CoroutineScope, Boolean) -> Unit = { _, _ -> },
    onLoading: (CoroutineScope, Boolean) -> Unit = setLoading,
    onStart: CoroutineScope.(Boolean) -> Unit = onLoading,
    loading: suspend (CoroutineScope) -> Unit = {},
    block: suspend CoroutineScope.() -> Unit = loading,
): Job = scope.launchEx(onRunning = onStart, block = block)

fun CoroutineScope.launchEx(
    setLoading: (CoroutineScope, Boolean) -> Unit,
    collectBlock: suspend CoroutineScope.() -> Unit,
): Job = launchEx(this, setLoading, block = collectBlock)

/**
 * 等待多少毫秒后执行函数
 */
private suspend fun sleepTime(delayMillis: Long, block: () -> Unit) {
    coroutineScope {
        Thread.sleep(delayMillis)
        block()
    }
}
