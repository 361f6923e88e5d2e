/*
 * Describes a button with action, id, text and an optional ReplyPayload.
 */
package model.websocket

data class Button(
    val action: String,
    val id: String,
    val payload: ReplyPayload? = null,
    val text: String
)
