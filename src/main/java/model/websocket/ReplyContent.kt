package model.websocket

/**
 * 这是一个发送用户的消息
 */
data class ReplyContent (

    val reply_msg_id: String,  // 消息 id
    val payload: Any  // 消息体
)
