package model.websocket

/**
 * The error member of a JSON-RPC 2.0 response.
 */
data class JsonRpcError(
    val code: Int = 0,
    val message: String = ""
)
