/*
 * Checks GlobalWebSocketManager's parts that need no connection: its three JSON-RPC parsers, its
 * per-channel message cache, Content's JSON round trips, the isShowMsg and isLatest filters on
 * ReceiveMessage, and MessageUtil's routing of system notes. One full message is nested into a
 * history result, a chatbot push and a user push. Each parser is then fed the other envelopes and
 * must return null for them. Because the manager is a single shared object, clear disconnects
 * after each test, and the cache test shows that disconnecting empties the cached messages.
 */
package ui.helper.managers

import app.json.adapters.FieldIndexSource
import app.json.adapters.FieldNameWriter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import model.agent.Agent
import model.websocket.Action
import model.websocket.Button
import model.websocket.Content
import model.websocket.Input
import model.websocket.ReceiveMessage
import model.websocket.ReplyPayload
import model.websocket.Textarea
import model.websocket.Upload
import ui.helper.HomeHelper
import utils.MessageUtil
import java.io.StringReader
import java.io.StringWriter
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GlobalWebSocketManagerTest {
    /**
     * The shared manager object, used directly; it is not a fresh instance per test.
     */
    private val m = GlobalWebSocketManager
    /**
     * One message with every Content field set, so the parsers and the equality checks cover the
     * whole model.
     */
    private val message = """{"id":"m1","msg_type":"interactive","content":{"text":"pick","title":"t",""" +
        """"buttons":[{"action":"reply","id":"b1","text":"Yes","payload":{"id":"b1"}}],"actions":[{"action":"open_browser"}],""" +
        """"input":{"placeholder":"type"},"textarea":{"placeholder":"more","rows":3},"upload":{"max_size":1048576},""" +
        """"filename":"f.txt","url":"http://x/f.txt"},"user":{"user_type":0,"id":7,"name":"bot"},"timestamp":1700000000}"""
    /**
     * A history result keyed by channel, with one channel whose message list is empty.
     */
    private val history = """{"jsonrpc":"2.0","result":[{"channel":"c1","messages":[$message]},{"channel":"c2","messages":[]}],"id":3}"""
    private val channelPush = """{"jsonrpc":"2.0","method":"subscribe_chatbot","params":{"channel":"c1","message":$message}}"""
    private val userPush = """{"jsonrpc":"2.0","method":"subscribe_user","params":{"user_id":1,"event_type":"agent_execution_request",""" +
        """"payload":{"agent_id":5,"request_id":"r9","trace_id":null,"success":null}}}"""
    /**
     * Texts that none of the parsers may accept: a plain result, an error, a pong, a JSON array,
     * non-JSON text and an empty string.
     */
    private val others = listOf(
        """{"jsonrpc":"2.0","result":{"ok":true},"id":2}""",
        """{"jsonrpc":"2.0","error":{"code":-32601,"message":"no such method"},"id":3}""",
        """{"msg_type":"pong"}""", """[1,2]""", "not json", "",
    )

    @AfterTest
    fun clear() = m.disconnect()

    @Test
    fun `each parser takes its own envelope and nothing else`() {
        // Each channel's messages come back as raw JSON text, and an empty list is kept as "[]"
        // instead of being dropped.
        val histories = m.parseChatbotHistory(history)!!
        assertEquals(setOf("c1", "c2"), histories.keys)
        val messages = JSON.parseArray(histories.getValue("c1"), ReceiveMessage::class.java)
        // Decoding the history text gives the same message as the push parser, so both paths build
        // equal objects.
        assertEquals(listOf(m.parseChannelMessage(channelPush)!!.second), messages)
        assertEquals("[]", histories["c2"])

        val (channel, msg) = m.parseChannelMessage(channelPush)!!
        assertEquals("c1", channel)
        assertEquals("m1", msg.id)
        assertEquals(ReplyPayload(id = "b1"), msg.content?.buttons?.single()?.payload)
        assertEquals(Input("type"), msg.content?.input)
        assertEquals(Textarea("more", 3), msg.content?.textarea)
        assertEquals(1048576L, msg.content?.upload?.max_size)
        assertEquals(7, msg.user?.id)

        val params = m.parseSubscribeUserParams(userPush)!!
        assertEquals("agent_execution_request", params.event_type)
        assertEquals(5, params.payload?.agent_id)
        assertEquals("r9", params.payload?.request_id)
        assertNull(params.payload?.success)

        // Each parser gets every other envelope plus the unrelated texts and must return null
        // rather than throw.
        for (text in others + userPush + channelPush) assertNull(m.parseChatbotHistory(text), text)
        for (text in others + userPush + history) assertNull(m.parseChannelMessage(text), text)
        for (text in others + channelPush + history) assertNull(m.parseSubscribeUserParams(text), text)
    }

    @Test
    fun `the cache keeps one message per id, oldest first`() {
        // Its timestamp is larger than m1's, so although it is cached first it must sort after m1.
        m.cacheMessage("c1", ReceiveMessage(id = "local", msg_type = "system", timestamp = 1800000000))
        m.appendMessages("c1", m.parseChatbotHistory(history)!!.getValue("c1"))
        // Appending the same history twice must not duplicate m1.
        m.appendMessages("c1", m.parseChatbotHistory(history)!!.getValue("c1"))
        // Caching m1 again with a different type replaces the stored copy: the result has one m1,
        // of type text.
        m.cacheMessage("c1", ReceiveMessage(id = "m1", msg_type = "text", timestamp = 1700000000))
        assertEquals(listOf("m1" to "text", "local" to "system"), m.messages.value["c1"]!!.map { it.id to it.msg_type })
        // disconnect also empties the cache, which clear relies on after every test.
        m.disconnect()
        assertTrue(m.messages.value.isEmpty())
    }

    @Test
    fun `content survives Gson write and fastjson read as MessageDbHelper does`() {
        val content = Content(
            text = "📦 a.txt", buttons = listOf(Button("reply", "b1", ReplyPayload(id = "b1"), "Yes")), title = "t",
            input = Input("type"), actions = listOf(Action("open_browser")), filename = "a.txt", url = "a.txt",
            isLocal = true, textarea = Textarea("more", 3), upload = Upload(5),
        )
        // Written with Gson and read back with fastjson through a TypeReference, as the database
        // round trip does; every field, including isLocal, must come back equal.
        val json = Gson().toJson(content)
        assertEquals(content, JSONObject.parseObject<Content>(json, object : TypeReference<Content>() {}.type))
        // the adapters' shared field table writes the same names, in the same order, as Gson
        val out = StringWriter()
        content.writeJson(Gson(), JsonWriter(out), FieldNameWriter())
        assertEquals(json, out.toString())
        val read = Content()
        // readJson fills an empty Content in place from the same JSON, and the result must equal
        // the original.
        read.readJson(Gson(), JsonReader(StringReader(json)), FieldIndexSource())
        assertEquals(content, read)
    }

    @Test
    fun `which messages show, and which are fresh enough to act on`() {
        fun msg(type: String, content: Content?) = ReceiveMessage(id = "x", msg_type = type, content = content)
        // An interactive message shows only when it carries no actions; an empty action list
        // counts as none.
        assertTrue(msg("interactive", Content()).isShowMsg())
        assertTrue(msg("interactive", Content(actions = emptyList())).isShowMsg())
        assertFalse(msg("interactive", Content(actions = listOf(Action("open_browser")))).isShowMsg())
        // A text message needs non-empty text, system and file messages show even without content,
        // and reply messages never show.
        assertTrue(msg("text", Content(text = "hi")).isShowMsg())
        assertFalse(msg("text", Content(text = "")).isShowMsg())
        assertFalse(msg("text", null).isShowMsg())
        assertTrue(msg("system", null).isShowMsg())
        assertTrue(msg("file", null).isShowMsg())
        assertFalse(msg("reply", Content(text = "hi")).isShowMsg())

        // Seconds, matching the message timestamps.
        val now = System.currentTimeMillis() / 1000
        fun at(type: String, seconds: Long) = ReceiveMessage(id = "x", msg_type = type, timestamp = now + seconds)
        // A system note counts as latest when it is 240 s old or 240 s ahead, but not when it is
        // 360 s old; other types never count as latest system.
        assertTrue(at("system", -240).isLatestSystem() && at("system", 240).isLatestSystem())
        assertFalse(at("system", -360).isLatestSystem() || at("interactive", 0).isLatestSystem())
        // An interactive message counts as latest when 1 s old but not when 10 s old, and only
        // interactive messages can count.
        assertTrue(at("interactive", -1).isLatestInteractive())
        assertFalse(at("interactive", -10).isLatestInteractive() || at("system", 0).isLatestInteractive())
    }

    @Test
    fun `a system note goes to the agent's channel, else to the given one, never to a blank one`() {
        // 901 has a channel, 902 a blank one, and 903 is not listed at all.
        val listed = listOf(Agent(901, "a", "g", "c901"), Agent(902, "b", "g", ""))
        // Added to the shared agent list for the lookup and removed again in finally, so other
        // tests never see them.
        HomeHelper.agents += listed
        try {
            MessageUtil.sendSystemMessageToAgent(901, "built", "fallback")
            // An agent that isn't listed sends its note to the fallback channel.
            MessageUtil.sendSystemMessageToAgent(903, "gone", "fallback")
            // A listed agent with a blank channel sends nowhere, not even to the fallback, and a
            // blank channel given directly is ignored too.
            MessageUtil.sendSystemMessageToAgent(902, "lost", "fallback")
            MessageUtil.sendSystemMessageToChannel(" ", "lost")
            assertEquals(mapOf("c901" to listOf("built"), "fallback" to listOf("gone")),
                m.messages.value.mapValues { (_, list) -> list.map { it.content?.text } })
            // The note made is a shown and current system message.
            assertTrue(m.messages.value.getValue("c901").single().run { isShowMsg() && isLatestSystem() })
        } finally {
            HomeHelper.agents -= listed.toSet()
        }
    }
}
