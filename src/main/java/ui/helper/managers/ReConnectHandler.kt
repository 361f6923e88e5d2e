/*
 * Runs one websocket session after it connects. It registers the session with
 * GlobalWebSocketManager, resets the reconnect count, sends subscribe messages after a short pause
 * and starts a monitor job, then reads frames until the channel ends or a close frame arrives.
 * Each text frame is tried first as chatbot history, then as a channel message, then as a
 * subscribe_user event, and the first parse that succeeds decides what is cached or which callback
 * fires. On exit, the shared session and receive job are cleared only if they still belong to this
 * call, so a newer session that has replaced them is left alone.
 */
package ui.helper.managers

import io.ktor.websocket.Frame
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.websocket.ChannelMessage

internal class ReConnectHandler {
    /**
     * Suspends for the whole life of the session and returns only when session.incoming ends or
     * handleFrame returns false, after the finally block has run.
     */
    suspend fun reConnect(session: io.ktor.client.plugins.websocket.DefaultClientWebSocketSession) {
        GlobalWebSocketManager.setSession(session)
        GlobalWebSocketManager.setReconnectAttempts(0)
        println("GlobalWebSocketManager: Connected successfully (header auth)")
        delay(200)
        GlobalWebSocketManager.sendOtherSubscribeMessages(session)
        // Cancels the receive job stored by an earlier session before storing this session's
        // monitor, so the manager's job slot is replaced instead of the old job being left behind.
        GlobalWebSocketManager.getReceiveJob()?.cancel()
        val receiveJob = GlobalWebSocketManager.getScope().launch {
            // Launch a monitor for the current session
            GlobalWebSocketManager.monitorSession(session)
        }
        GlobalWebSocketManager.setReceiveJob(receiveJob)
        try {
            // Process incoming frames for this session
            for (frame in session.incoming) {
                if (!handleFrame(session, frame)) break
            }
        } finally {
            // The identity check keeps a newer session in place if another reConnect call has
            // already swapped it in while this one was still reading.
            if (GlobalWebSocketManager.getSession() === session) GlobalWebSocketManager.setSession(null)
            // Only this session's monitor is ended; a newer session's one is left running.
            receiveJob.cancel()
            if (GlobalWebSocketManager.getReceiveJob() === receiveJob) GlobalWebSocketManager.setReceiveJob(null)
        }
    }

    /**
     * Returns true to keep the read loop going. Only a Close frame returns false, which ends the
     * loop and triggers the cleanup in reConnect.
     */
    private suspend fun handleFrame(
        session: io.ktor.client.plugins.websocket.DefaultClientWebSocketSession,
        frame: Frame
    ): Boolean {
        when (frame) {
            is Frame.Text -> {
                // Errors while handling a text frame are logged and the loop goes on
                try {
                    val text = frame.readText()
                    // Try parse chatbot history first
                    val histories = GlobalWebSocketManager.parseChatbotHistory(text)
                    if (histories != null) {
                        histories.forEach { (assistantId, jsonString) ->
                            GlobalWebSocketManager.appendMessages(assistantId, jsonString)
                        }
                        return true
                    }
                    // Otherwise, try parse channel_message
                    val channelMessage = GlobalWebSocketManager.parseChannelMessage(text)
                    if (channelMessage != null) {
                        val (assistantId, msg) = channelMessage
                        // Cache message (skip if has actions)
                        if (msg.content?.actions == null) GlobalWebSocketManager.cacheMessage(assistantId, msg)
                        // Interactive messages carrying actions are not shown, but a recent one is still acted on.
                        if (msg.isShowMsg() || msg.isLatestInteractive()) {
                            // The first matching branch wins, so a message that is both the latest
                            // system message and the latest interactive one only triggers
                            // onSystemMessage.
                            when {
                                msg.isLatestSystem() -> {
                                    GlobalWebSocketManager.getCallback()?.onSystemMessage(assistantId)
                                }

                                msg.isLatestInteractive() -> {
                                    // The callback fires once for each action named
                                    // "open_browser", so two such actions call onOpenBrowser twice
                                    // with the same message.
                                    msg.content?.actions?.forEach {
                                        if (it.action == "open_browser") {
                                            GlobalWebSocketManager.getCallback()
                                                ?.onOpenBrowser(ChannelMessage(assistantId, msg))
                                        }
                                    }
                                }
                            }
                        }
                        return true
                    }
                    // Text that none of the three parsers accepts is dropped without logging, and
                    // the loop keeps reading.
                    val message = GlobalWebSocketManager.parseSubscribeUserParams(text) ?: return true
                    when (message.event_type) {
                        "agent_execution_started" -> {
                            val agentId = message.payload?.agent_id
                            val requestId = message.payload?.request_id
                            // Both ids must be present, even though only requestId is passed on.
                            if (agentId != null && requestId != null) GlobalWebSocketManager.getCallback()?.onAgentExecutionStarted(requestId)
                        }

                        "agent_execution_confirmed" -> {
                            val agentId = message.payload?.agent_id
                            val requestId = message.payload?.request_id
                            if (agentId != null && requestId != null) GlobalWebSocketManager.getCallback()
                                ?.onAgentExecutionConfirmed(agentId, requestId)
                        }

                        "agent_execution_acquired" -> {
                            val agentId = message.payload?.agent_id
                            val requestId = message.payload?.request_id
                            if (agentId != null && requestId != null) GlobalWebSocketManager.getCallback()
                                ?.onAgentExecutionAcquired(requestId)
                        }

                        "agent_updated" -> {
                            val agentId = message.payload?.agent_id
                            if (agentId != null) GlobalWebSocketManager.getCallback()?.onAgentUpdated(agentId)
                        }

                        "agent_building" -> {
                        }

                        "agent_created" -> {
                            val agentId = message.payload?.agent_id
                            if (agentId != null) GlobalWebSocketManager.getCallback()?.onAgentCreated(agentId)
                            // Resubscribes on whichever session the manager holds now, which may
                            // differ from this one. It is skipped if that shared session has
                            // already been cleared.
                            GlobalWebSocketManager.getSession()
                                ?.let { GlobalWebSocketManager.sendSubscribeUserWithRetry(it) }
                        }

                        "agent_execution_request" -> {
                            val agentId = message.payload?.agent_id
                            val requestId = message.payload?.request_id
                            if (agentId != null && requestId != null) GlobalWebSocketManager.getCallback()
                                ?.onAgentExecutionRequest(agentId, requestId)
                        }

                        "agent_deleted" -> {
                            val agentId = message.payload?.agent_id
                            if (agentId != null) GlobalWebSocketManager.getCallback()?.onAgentDeleted(agentId)
                        }

                        "agent_built" -> {
                            val agentId = message.payload?.agent_id
                            if (agentId != null) GlobalWebSocketManager.getCallback()?.let { callback ->
                                callback.onAgentBuilt(agentId)
                            }
                        }
                    }
                    // Logged for every parsed subscribe_user message, including agent_building and
                    // event types with no branch above.
                    println("GlobalWebSocketManager: subscribe_user event: ${message.event_type}, payload=${message.payload}")
                } catch (e: Throwable) {
                    println("GlobalWebSocketManager: Error processing message: ${e.message}")
                    e.printStackTrace()
                }
                return true
            }

            is Frame.Close -> {
                val closeReason = frame.readReason()
                // A close frame with no reason is reported to the callback as "Normal closure".
                val reason = closeReason?.message ?: "Normal closure"
                println("GlobalWebSocketManager: Received close frame: $reason")
                GlobalWebSocketManager.getCallback()?.onSessionClosed(reason)
                return false
            }

            else -> {}
        }
        // Binary, ping and pong frames fall through here and leave the loop running.
        return true
    }
}
