package model.websocket

/**
 * Канал с историей сообщений chatbot
 */
data class ChatbotHistoryChannel(
    val channel: String = "",
    val messages: List<ReceiveMessage> = emptyList()
)
