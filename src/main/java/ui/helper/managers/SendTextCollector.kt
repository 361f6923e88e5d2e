package ui.helper.managers

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 事件流收集器：接收需要发送的文本并通过WebSocket发送
 *
 * @property scope 协程作用域
 * @property session WebSocket客户端会话
 */
internal class SendTextCollector(
    private val scope: CoroutineScope,
    private val session: DefaultClientWebSocketSession
) : FlowCollector<String> {
    /**
     * Each emitted string goes out as one text frame on the session.
     */
    override suspend fun emit(value: String) {
        // A send failure is logged and ends the collection as a cancellation, so the events after
        // it stay queued for the next session instead of going to this dead one.
        try {
            session.send(Frame.Text(value))
        } catch (e: Throwable) {
            println("GlobalWebSocketManager: send error: ${e.message}")
            e.printStackTrace()
            throw e as? CancellationException ?: CancellationException("send failed", e)
        }
    }
}
