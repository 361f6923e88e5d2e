package ui.helper.managers

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame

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
        // Send failures are logged and swallowed, so emit returns normally and collection
        // continues.
        try {
            session.send(Frame.Text(value))
        } catch (e: Throwable) {
            println("GlobalWebSocketManager: send error: ${e.message}")
            e.printStackTrace()
        }
    }
}
