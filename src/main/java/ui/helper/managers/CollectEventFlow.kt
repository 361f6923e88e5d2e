/*
 * Drains the shared outgoing frame queue into one websocket session; the channel-backed flow gives
 * each frame to a single collector, so every frame goes out once.
 */
package ui.helper.managers

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.collectEventFlow(
    session: DefaultClientWebSocketSession,
) {
    val flow = GlobalWebSocketManager.getEventFlow()

    // Suspends here, forwarding every event to this session until the flow ends, a send fails or
    // this coroutine is cancelled.
    flow.collect(collector = SendTextCollector(this, session))
}
