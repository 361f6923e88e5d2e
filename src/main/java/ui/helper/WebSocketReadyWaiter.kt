package ui.helper

import kotlinx.coroutines.CoroutineScope
import ui.helper.managers.GlobalWebSocketManager

internal class WebSocketReadyWaiter {
    // Polls every 100 ms until the global WebSocket is connected.
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // There is no timeout, so this only ever returns true, possibly after waiting
        // indefinitely.
        while (!GlobalWebSocketManager.isConnected()) {
            kotlinx.coroutines.delay(100)
        }

        return true
    }
}
