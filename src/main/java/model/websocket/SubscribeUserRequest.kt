/*
 * JSON-RPC 2.0 request for subscribe_user, with default id 2.
 */
package model.websocket

data class SubscribeUserRequest(
    val jsonrpc: String = "2.0",
    val method: String = "subscribe_user",
    val params: Map<String, Any> = emptyMap(),
    val id: Int = 2
)
