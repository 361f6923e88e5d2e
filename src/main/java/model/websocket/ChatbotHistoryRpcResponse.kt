/*
 * Response to a JSON-RPC 2.0 request: either a list of chatbot history channels or an error, plus
 * the request's id.
 */
package model.websocket

data class ChatbotHistoryRpcResponse(
    val jsonrpc: String = "2.0",
    val result: List<ChatbotHistoryChannel>? = null,
    val error: JsonRpcError? = null,
    val id: Int? = null
)
