package model.websocket

/**
 * Сообщение канала
 */
data class ChannelMessage(
    val channel: String,
    val message: ReceiveMessage
)
