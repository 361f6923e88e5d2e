/*
 * Starts the connection loop for the configured host and returns at once, not when connected.
 */
package ui.helper.managers

import config.AppConfig

/**
 * Always targets the configured host; the access token is passed on unchanged.
 */
suspend fun openConnectSession(
    accessToken: String,
) {
    GlobalWebSocketManager.openSession(
        host = AppConfig.host.address,
        accessToken = accessToken,
    )
}
