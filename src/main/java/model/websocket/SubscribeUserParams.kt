/*
 * A user event of id, event type and payload, all optional.
 */
package model.websocket

data class SubscribeUserParams(
    val user_id: Int? = null,           // 用户ID
    val event_type: String? = null,       // 事件类型
    val payload: SubscribeUserPayload? = null      // 事件数据
)
