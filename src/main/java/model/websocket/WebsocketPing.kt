/*
 * Ping message whose only field, msg_type, defaults to ping.
 */
package model.websocket

data class WebsocketPing(
    val msg_type: String = "ping"
)
