/*
 * Optional result of a user event: agent, request and trace ids, plus success flag.
 */
package model.websocket

data class SubscribeUserPayload(
    val agent_id: Int? = null,          // 智能体ID
    val request_id: String? = null,     // 请求ID
    val trace_id: String? = null, //  追踪ID
    val success: Boolean? = null,        // 是否成功
)
