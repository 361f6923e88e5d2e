/*
 * Builds the JSON-RPC request that sends a chatbot message. The companion factory puts only the
 * arguments it is given into the params map, so a null channel or message leaves its key out
 * instead of storing a null value.
 */
package model.websocket

data class ChatbotSendMessageRequest(
    val jsonrpc: String = "2.0",
    val method: String = "chatbot_send_message",
    val params: Map<String, Any> = mapOf(),
    val id: Int = 4
) {
    companion object {
        fun create(
            channel: String? = null,
            message: WebsocketReplay? = null,
            id: Int = 4
        ): ChatbotSendMessageRequest {
            // LinkedHashMap keeps insertion order, so iterating params yields channel before
            // message when both are set; with no arguments the map stays empty.
            val paramsMap = LinkedHashMap<String, Any>()
            if (null != channel) {
                paramsMap["channel"] = channel
            }
            if (null != message) {
                paramsMap["message"] = message
            }
            return ChatbotSendMessageRequest(
                params = paramsMap,
                id = id
            )
        }
    }
}
