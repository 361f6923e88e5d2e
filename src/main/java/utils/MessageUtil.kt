/*
 * Injects locally built system messages into a channel by handing them to
 * GlobalWebSocketManager.cacheMessage. Both functions build a ReceiveMessage of type system and
 * return silently when the channel id is blank.
 */
package utils

import model.agent.Agent
import model.websocket.Content
import model.websocket.ReceiveMessage
import ui.helper.HomeHelper
import ui.helper.managers.GlobalWebSocketManager

object MessageUtil {

    /**
     * 向指定 Agent 的通道注入一条系统消息，找不到 Agent 时使用 defaultChannelId
     */
    fun sendSystemMessageToAgent(
        agentId: Int,
        content: String,
        defaultChannelId: String
    ) {
        val agents = HomeHelper.getAgents()
        // Linear search over the current agents; if none has agentId, the channel comes from
        // defaultChannelId.
        val agent = agents.find { it.id == agentId }

        val channelId = agent?.chatbot_channel_id ?: defaultChannelId
        if (channelId.isBlank()) return

        // The id is the epoch milliseconds and the timestamp is seconds, e.g. now = 1700000000123
        // gives id "1700000000123" and timestamp 1700000000.
        val now = System.currentTimeMillis()
        val systemMessage = ReceiveMessage(
            id = now.toString(),
            msg_type = "system",
            content = Content(text = content),
            timestamp = now / 1000
        )
        GlobalWebSocketManager.cacheMessage(channelId, systemMessage)
    }

    /**
     * 直接向指定通道注入一条系统消息
     */
    fun sendSystemMessageToChannel(
        channelId: String,
        content: String
    ) {
        if (channelId.isBlank()) return

        val now = System.currentTimeMillis()
        val systemMessage = ReceiveMessage(
            id = now.toString(),
            msg_type = "system",
            content = Content(text = content),
            timestamp = now / 1000
        )
        GlobalWebSocketManager.cacheMessage(channelId, systemMessage)
    }
}
