/*
 * Keeps one authenticated websocket alive and routes JSON-RPC traffic both ways. Callers queue
 * requests into an unbounded channel, and each live session drains it through collectEventFlow.
 * Incoming text can be turned into chat or user events with the parse helpers and stored in the
 * message cache. Session, jobs, attempt count and callback are volatile fields behind setters and
 * getters, shared between the connect loop and its handler. Channels registered with
 * registerAgentsMappingOnly are subscribed, with history, whenever sendOtherSubscribeMessages runs
 * on a session, and disconnect clears all of this state.
 */
package ui.helper.managers

import com.alibaba.fastjson.JSON
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import model.agent.Agent
import model.websocket.ChannelMessage
import model.websocket.ChatbotHistoryRequest
import model.websocket.ChatbotSendMessageRequest
import model.websocket.ReceiveMessage
import model.websocket.SubscribeChatbotRequest
import model.websocket.SubscribeUserParams
import model.websocket.SubscribeUserRequest
import model.websocket.WebsocketPing
import model.websocket.WebsocketReplay
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * The one websocket of the app (JSON-RPC 2.0 text frames): per-agent chat channels and the user's
 * agent events. openSession keeps a session up (reconnecting with a backoff) until disconnect;
 * ReConnectHandler reads each session's frames.
 */
object GlobalWebSocketManager {

    /**
     * What ReConnectHandler reports, one method per event.
     */
    interface Callback {
        /** A system message of the last 5 minutes arrived in the channel. */
        fun onSystemMessage(channel: String)

        /** A fresh interactive message asks to open the browser (once per open_browser action). */
        fun onOpenBrowser(message: ChannelMessage)

        /** agent_execution_started */
        fun onAgentExecutionStarted(requestId: String)

        /** agent_execution_confirmed */
        fun onAgentExecutionConfirmed(agentId: Int, requestId: String)

        /** agent_execution_acquired */
        fun onAgentExecutionAcquired(requestId: String)

        /** agent_updated */
        fun onAgentUpdated(agentId: Int)

        /** agent_created */
        fun onAgentCreated(agentId: Int)

        /** agent_execution_request */
        fun onAgentExecutionRequest(agentId: Int, requestId: String)

        /** agent_deleted */
        fun onAgentDeleted(agentId: Int)

        /** agent_built */
        fun onAgentBuilt(agentId: Int)

        /** The server closed the session. */
        fun onSessionClosed(reason: String)
    }

    private const val PING_INTERVAL_MS = 20_000L
    /**
     * Backoff unit: the first reconnect waits this long and each later one doubles it; it is also
     * the pause between subscribe_user tries.
     */
    private const val BACKOFF_BASE_MS = 1_000L
    /**
     * Upper bound of the reconnect wait, reached from the sixth attempt, where 1 000 shl 5 = 32
     * 000 is cut to 30 000.
     */
    private const val BACKOFF_MAX_MS = 30_000L
    /**
     * Number of subscribe_user send attempts per session before giving up.
     */
    private const val SUBSCRIBE_USER_TRIES = 3
    /**
     * The limit passed with every chatbot_history request.
     */
    private const val HISTORY_LIMIT = 50

    /**
     * Outlives single sessions; disconnect cancels jobs in it but not the scope itself, so
     * openSession can be called again afterwards.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created on first use and reused by every reconnect.
     */
    private val client by lazy { HttpClient(CIO) { install(WebSockets) } }

    /**
     * The current session; in this object only setSession and disconnect write it, so isConnected
     * reflects the session last set.
     */
    @Volatile private var session: DefaultClientWebSocketSession? = null
    @Volatile private var receiveJob: Job? = null
    @Volatile private var connectJob: Job? = null
    @Volatile private var reconnectAttempts = 0
    @Volatile private var callback: Callback? = null
    @Volatile private var token: String? = null

    // Text frames to send; each session forwards them (collectEventFlow), and
    // what is queued while no session is up goes out with the next one.
    private val outgoing = Channel<String>(Channel.UNLIMITED)

    // agent id -> chatbot channel of the agents registered so far
    private val agentChannels = ConcurrentHashMap<Int, String>()

    /**
     * Written only by merge and disconnect; readers use messages.
     */
    private val cache = MutableStateFlow<Map<String, List<ReceiveMessage>>>(emptyMap())

    /** channel -> its messages, oldest first, one per id. */
    val messages: StateFlow<Map<String, List<ReceiveMessage>>> = cache.asStateFlow()

    /**
     * Starts the connect/reconnect loop and returns. accessToken is sent on the handshake as
     * `Authorization: Bearer <token>`.
     */
    fun openSession(host: String, accessToken: String) {
        // Stored before the loop starts; the header lambda reads it on every handshake, so each
        // reconnect uses the latest token.
        token = accessToken
        // A second openSession call replaces the running loop instead of adding another
        // connection.
        connectJob?.cancel()
        connectJob = scope.launch {
            // isActive is the launched coroutine's, so cancelling connectJob ends the loop at the
            // next check or suspension.
            while (isActive) {
                try {
                    client.webSocket(urlString = host, request = {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }) {
                        // Sending runs as a child coroutine of the websocket block alongside the
                        // reading below, and is cancelled when reading ends.
                        val sendJob = launch { collectEventFlow(this@webSocket) }
                        try {
                            // Suspends for as long as the session is read; once it returns or
                            // throws, the session is over and the loop backs off.
                            ReConnectHandler().reConnect(this)
                        } finally {
                            sendJob.cancel()
                        }
                    }
                } catch (e: Throwable) {
                    // Only disconnect() ends the loop; any other failure is retried.
                    ensureActive()
                    println("GlobalWebSocketManager: connection error: ${e.message}")
                }
                // Counted after every session end, clean or failed, and reset only by disconnect
                // or setReconnectAttempts; attempt 1 waits 1 000 ms, attempt 3 waits 1 000 shl 2 =
                // 4 000 ms, attempt 6 and later 30 000 ms.
                reconnectAttempts++
                val backoff = min(BACKOFF_MAX_MS, BACKOFF_BASE_MS shl min(reconnectAttempts - 1, 5))
                println("GlobalWebSocketManager: reconnecting in $backoff ms (attempt $reconnectAttempts)")
                // A cancellation point, so disconnect during the wait stops the loop without
                // another try.
                delay(backoff)
            }
        }
    }

    /**
     * False when no session was set or the one set has ended.
     */
    fun isConnected(): Boolean = session?.isActive == true

    /**
     * Closes the session and stops reconnecting; forgets the token, the cached messages, the
     * registered channels and the frames not sent yet.
     */
    fun disconnect() {
        println("GlobalWebSocketManager: disconnect")
        token = null
        // Cancelled first, so the loop cannot open a new session while the rest is being reset.
        connectJob?.cancel()
        connectJob = null
        receiveJob?.cancel()
        receiveJob = null
        // disconnect does not suspend, so the close handshake runs in a launched coroutine and the
        // field is cleared at once without waiting for it.
        session?.let { closing ->
            scope.launch {
                try {
                    closing.close()
                } catch (e: Throwable) {
                    println("GlobalWebSocketManager: close error: ${e.message}")
                }
            }
        }
        session = null
        reconnectAttempts = 0
        agentChannels.clear()
        cache.value = emptyMap()
        // Drops every queued frame, so requests queued before disconnect are not sent on a later
        // session.
        while (outgoing.tryReceive().isSuccess) Unit
    }

    fun setSession(session: DefaultClientWebSocketSession?) {
        this.session = session
    }

    fun getSession(): DefaultClientWebSocketSession? = session

    fun setReceiveJob(job: Job?) {
        receiveJob = job
    }

    fun getReceiveJob(): Job? = receiveJob

    fun setReconnectAttempts(attempts: Int) {
        reconnectAttempts = attempts
    }

    fun getScope(): CoroutineScope = scope

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun getCallback(): Callback? = callback

    /** The text frames to send, collected by each session. */
    fun getEventFlow(): Flow<String> = outgoing.receiveAsFlow()

    /** Sends a ping every 20 s; when one fails the session is cancelled, so the loop reconnects. */
    suspend fun monitorSession(session: DefaultClientWebSocketSession) {
        // Serialised once and resent unchanged on every ping.
        val ping = JSON.toJSONString(WebsocketPing())
        while (session.isActive) {
            // The wait comes first, so the first ping goes out 20 s after monitoring starts.
            delay(PING_INTERVAL_MS)
            try {
                session.send(Frame.Text(ping))
            } catch (e: Throwable) {
                // Rethrows when this coroutine was cancelled, so a cancelled monitor exits quietly
                // instead of logging and cancelling the session.
                currentCoroutineContext().ensureActive()
                println("GlobalWebSocketManager: ping failed: ${e.message}")
                session.cancel()
                return
            }
        }
    }

    suspend fun sendSubscribeUserWithRetry(session: DefaultClientWebSocketSession) {
        val text = JSON.toJSONString(SubscribeUserRequest())
        repeat(SUBSCRIBE_USER_TRIES) { attempt ->
            try {
                session.send(Frame.Text(text))
                // A non-local return out of the inline repeat: the first successful send ends the
                // function.
                return
            } catch (e: Throwable) {
                // As in monitorSession, cancellation propagates instead of counting as a failed
                // try.
                currentCoroutineContext().ensureActive()
                println("GlobalWebSocketManager: subscribe_user failed (${attempt + 1}/$SUBSCRIBE_USER_TRIES): ${e.message}")
                // A closed session can't take it; the next one subscribes again.
                if (!session.isActive) return
                // Runs after every failed try including the last, so three failures take about 3 s
                // before the function returns.
                delay(BACKOFF_BASE_MS)
            }
        }
    }

    /** subscribe_user, then subscribe_chatbot and chatbot_history for the registered channels. */
    suspend fun sendOtherSubscribeMessages(session: DefaultClientWebSocketSession) {
        sendSubscribeUserWithRetry(session)
        // distinct sends a shared channel once when several agents map to it.
        val channels = agentChannels.values.distinct()
        // With no registered channel, only subscribe_user goes out.
        if (channels.isEmpty()) return
        // Sent straight on the session rather than through outgoing, so these go only to this
        // session and disconnect's draining cannot drop them.
        session.send(Frame.Text(JSON.toJSONString(SubscribeChatbotRequest(params = mapOf("channels" to channels)))))
        session.send(Frame.Text(JSON.toJSONString(ChatbotHistoryRequest.create(channels, HISTORY_LIMIT))))
    }

    /** Queues a chatbot_send_message request. */
    fun sendChatbotMessage(channel: String, message: WebsocketReplay) {
        // The channel is unbounded, so trySend neither suspends nor drops while it is open; the
        // result is not checked.
        outgoing.trySend(JSON.toJSONString(ChatbotSendMessageRequest.create(channel, message)))
    }

    /** Queues a chatbot_history request. */
    fun requestHistory(channels: List<String>) {
        // Queued like chat messages, so history asked for while offline is requested once a
        // session drains the queue.
        outgoing.trySend(JSON.toJSONString(ChatbotHistoryRequest.create(channels, HISTORY_LIMIT)))
    }

    /** Remembers the agents' chatbot channels for the next subscription; sends nothing. */
    fun registerAgentsMappingOnly(agents: List<Agent>) {
        // Keyed by agent id, so a re-registered agent replaces its old channel, and agents missing
        // from the list stay registered.
        agents.forEach { agentChannels[it.id] = it.chatbot_channel_id }
    }

    /**
     * A chatbot_history reply as channel -> JSON array of its messages; null for any other text.
     */
    fun parseChatbotHistory(text: String): Map<String, String>? {
        val response = try {
            // The type reference carries the generic response type; text fastjson cannot parse
            // into it ends in the catch and returns null.
            JSON.parseObject(text, ChatbotHistoryTypeReference())
        } catch (e: Exception) {
            return null
        } ?: return null
        // An RPC error is only logged; a reply with an error and no result then gives null.
        response.error?.let { println("GlobalWebSocketManager: rpc error ${it.code}: ${it.message}") }
        // Each entry becomes channel -> its messages re-serialised to JSON; when a channel is
        // listed twice, associate keeps the later entry.
        return response.result?.associate { it.channel to JSON.toJSONString(it.messages) }
    }

    /** A subscribe_chatbot push as channel to message; null for any other text. */
    fun parseChannelMessage(text: String): Pair<String, ReceiveMessage>? = try {
        val json = JSON.parseObject(text)
        val params = json?.getJSONObject("params")
        val channel = params?.getString("channel")
        val message = params?.getObject("message", ReceiveMessage::class.java)
        // All three must hold: method subscribe_chatbot, a channel string and a message object
        // under params.
        if (json?.getString("method") == "subscribe_chatbot" && channel != null && message != null) channel to message else null
    } catch (e: Exception) {
        null
    }

    /** The params of a subscribe_user push; null for any other text. */
    fun parseSubscribeUserParams(text: String): SubscribeUserParams? = try {
        val json = JSON.parseObject(text)
        // Only the method is checked; when params is absent, getObject gives null.
        if (json?.getString("method") == "subscribe_user") json.getObject("params", SubscribeUserParams::class.java) else null
    } catch (e: Exception) {
        null
    }

    /** Merges a JSON array of messages (as parseChatbotHistory gives) into the channel's cache. */
    fun appendMessages(channel: String, json: String) {
        // A null parse result merges nothing, but merge still stores the channel, with an empty
        // list if it had none.
        merge(channel, JSON.parseArray(json, ReceiveMessage::class.java).orEmpty())
    }

    fun cacheMessage(channel: String, message: ReceiveMessage) {
        merge(channel, listOf(message))
    }

    // A message whose id is already cached replaces it; the list stays ordered by timestamp.
    private fun merge(channel: String, incoming: List<ReceiveMessage>) {
        // update retries the lambda when another thread changed the map meanwhile, so the lambda
        // must stay free of side effects.
        cache.update { all ->
            val byId = LinkedHashMap<String, ReceiveMessage>()
            // Cached messages go in first and incoming ones overwrite by id: with a@10 and b@20
            // cached and b@25, c@15 arriving, the result is a@10, c@15, b@25.
            all[channel].orEmpty().forEach { byId[it.id] = it }
            incoming.forEach { byId[it.id] = it }
            // Builds a new map rather than mutating the old one; StateFlow compares by equality,
            // so collectors are notified only when the contents differ.
            all + (channel to byId.values.sortedBy { it.timestamp })
        }
    }
}
