/*
 * Collects message lists keyed by channel id and passes only one agent's chatbot list to
 * HomeHelper, through a shared instance.
 */
package ui.helper

import kotlinx.coroutines.flow.FlowCollector
import model.websocket.ReceiveMessage

internal class ChatbotMessagesCollector : FlowCollector<Map<String, List<ReceiveMessage>>> {
    // Forwards the messages of the current agent's chatbot channel to HomeHelper.
    override suspend fun emit(value: Map<String, List<ReceiveMessage>>) {
        // The emission is dropped if no agent is found or its channel has no entry.
        val agent = HomeHelper.findAgentById() ?: return
        val list = value[agent.chatbot_channel_id] ?: return
        HomeHelper.handleMessages(list)
    }

    companion object {
        val instance: ChatbotMessagesCollector = ChatbotMessagesCollector()
    }
}
