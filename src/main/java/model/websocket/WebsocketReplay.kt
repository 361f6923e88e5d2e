/*
 * Reply message pairing an id with ReplyContent; msg_type defaults to reply.
 */
package model.websocket

data class WebsocketReplay(
    val id: String,
    val msg_type: String = "reply",
    val content: ReplyContent
)
