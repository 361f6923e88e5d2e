package ui.helper.managers

import config.AppConfig

/**
 * Always targets the configured host; the message is passed on unchanged as the raw message.
 */
suspend fun openConnectSession(
    message: String,
) {
    GlobalWebSocketManager.openSession(
        host = AppConfig.host.address,
        rawMessage = message,
    )
}
