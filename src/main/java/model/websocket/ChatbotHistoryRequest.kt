package model.websocket

/**
 * Запрос истории сообщений chatbot
 */
data class ChatbotHistoryRequest(
    val jsonrpc: String = "2.0",
    val method: String = "chatbot_history",
    val params: Map<String, Any> = emptyMap(),
    val id: Int = 3
) {
    companion object {
        /**
         * Создает запрос истории сообщений
         * @param channels Список каналов для которых нужно получить историю
         * @param limit Лимит сообщений
         */
        fun create(
            channels: List<String>? = null,
            limit: Int? = null,
            id: Int = 3
        ): ChatbotHistoryRequest {
            val params = mutableMapOf<String, Any>()
            
            // Null channels or limit are left out of params, so a call with no arguments sends
            // empty params.
            if (channels != null) {
                params["channels"] = channels
            }
            // Zero or negative limits pass through unchecked.
            if (limit != null) {
                params["limit"] = limit
            }
            
            return ChatbotHistoryRequest(
                params = params,
                id = id
            )
        }
    }
}
