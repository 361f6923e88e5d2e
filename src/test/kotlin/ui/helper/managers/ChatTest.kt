/*
 * Drives the chat end to end through HomeHelper's dispatched UiActions and
 * GlobalWebSocketManager's message cache. Each test posts messages into a channel on
 * TestEnv.server, then waits until the change shows up in one of four places: the view state's
 * message list, the ShowError texts gathered in shown, the local MessageDbHelper rows, or the
 * server's stored messages. Each test makes its own agent with newAgent and opens Home through
 * home, which returns only after the websocket has subscribed. signIn must run before any action
 * so the error collector is listening, and signOut stops it and closes Home. Everything is polled
 * with waitUntil because delivery is asynchronous.
 */
package ui.helper.managers

import config.AppConfig
import db.MessageDbHelper
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.agent.AgentLocalExecuteReq
import model.agent.AgentReq
import model.system.ImageResult
import model.websocket.ReceiveMessage
import support.TestEnv
import ui.helper.HomeHelper
import ui.helper.HomeHelper.UiAction
import ui.helper.UserHelper
import ui.login.waitUntil
import utils.FileUtil
import java.io.File
import java.net.URI
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The chat through HomeHelper and GlobalWebSocketManager against the in-process stand-in:
 * what the console shows and sends, and what the platform then holds.
 */
class ChatTest {
    private val server = TestEnv.server
    /**
     * Texts of ShowError events, added from the collector's coroutine on Dispatchers.Default while
     * the test thread reads them, hence the synchronized list; tests count on it growing by
     * exactly one entry per expected error or path.
     */
    private val shown: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Owns the eventFlow collector launched in signIn; signOut cancels it so the collector does
     * not run past its test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    companion object {
        // Lazy, so the account is made on first use and then shared by every test of the class
        // through the companion.
        val user by lazy { TestEnv.user("chat@example.com") }

        /** An agent never selected: its history arrives only with the subscriptions made on connecting. */
        val other by lazy { newAgent("Keep the other notes") }

        // Failure callback for the repository calls: it turns the platform's code and message into
        // an IllegalStateException, so a failed setup call fails the test instead of leaving saved
        // at 0 or channel empty.
        private val fail: (Int, String) -> Unit = { code, message -> error("$code $message") }

        /** Creates (id 0) or changes an agent through the platform's API; returns its id and channel. */
        fun newAgent(goal: String, id: Int = 0): Pair<Int, String> = runBlocking {
            // Filled by the success callbacks; the pair is read only after both suspend calls
            // inside runBlocking have returned.
            var saved = 0
            var channel = ""
            HomeHelper.repository.saveAgent(user.access_token, id, AgentReq(1, goal, null, true, null, "", 0, 0, 0), { saved = it.agent.id }, fail)
            // Uses saved rather than id, so after a create it reads the channel of the agent just
            // written.
            HomeHelper.repository.getAgentDetail(user.access_token, saved, { channel = it.agent.chatbot_channel_id }, fail)
            if (id == 0) MessageDbHelper.deleteByAgentId(saved) // an earlier run's stand-in gave out the same ids
            // Only a newly created agent is marked built on the platform; changing an existing one
            // (id not 0) leaves its build state alone.
            if (id == 0) TestEnv.platformBuilt(user, saved)
            saved to channel
        }
    }

    @BeforeTest
    fun signIn() {
        // Home opens before the collector starts; UNDISPATCHED runs the collector on this thread
        // up to its first suspension, so it is subscribed to eventFlow before signIn returns and
        // no ShowError sent by the test body is missed.
        TestEnv.openHome(user)
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            HomeHelper.eventFlow.collect { if (it is HomeHelper.ViewEvent.ShowError) shown += it.message }
        }
    }

    @AfterTest
    fun signOut() {
        // The collector is cancelled before Home closes, so nothing Home emits while shutting down
        // is collected.
        scope.cancel()
        TestEnv.closeHome()
    }

    /** Home opens with [agentId] selected (as when it was closed) and waits for the websocket's subscriptions. */
    private fun home(agentId: Int) {
        // Reading other.second forces the lazy creation of the other agent before InitData lists
        // the agents, so its channel is among those subscribed on connecting.
        val otherChannel = other.second
        // Setting the view state directly plays the part of a remembered selection; InitData then
        // loads the agents with that selection already in place.
        HomeHelper.viewStateFlow.value = HomeHelper.ViewState(selectAgentId = agentId)
        HomeHelper.dispatch(UiAction.InitData(cacheOnly = false))
        // The other agent's channel only reaches the message cache through the subscriptions made
        // on connecting, so its presence means they have arrived. The assert that follows checks
        // that InitData kept the selection instead of switching agents.
        waitUntil { otherChannel in GlobalWebSocketManager.messages.value }
        assertEquals(agentId, HomeHelper.viewState.value.selectAgentId)
    }

    /**
     * A copy, so a view-state update arriving during a search cannot change the list being
     * searched.
     */
    private fun chat() = HomeHelper.viewState.value.messageList.toList()

    private fun showsText(text: String): ReceiveMessage {
        // Matches the whole text exactly and returns the first such message, which the reply tests
        // then pass back to HomeHelper as the message being answered.
        waitUntil { chat().any { it.content?.text == text } }
        return chat().first { it.content?.text == text }
    }

    /**
     * The pairs are spread into the message's content map, so a test writes only the fields it
     * needs.
     */
    private fun post(channel: String, type: String, vararg content: Pair<String, Any?>) = server.postMessage(channel, type, mapOf(*content))

    @Test
    fun `history - selecting an agent shows its channel's messages, which are stored and read back`() {
        val (id, channel) = newAgent("Sum up the week")
        post(channel, "text", "text" to "first")
        post(channel, "file", "text" to "📦 a.md", "filename" to "a.md")
        // Home opens on the other agent, so the new agent's history reaches the chat only through
        // ChangeSelectAgentId.
        home(other.first)
        HomeHelper.dispatch(UiAction.ChangeSelectAgentId(id))
        // the channel's messages, in order, among the app's own notes (e.g. of the agent's build)
        val ids = server.messages(channel).map { it["id"] }
        waitUntil { chat().map { it.id }.containsAll(ids) }
        // The filter drops the app's own notes interleaved in the chat, so only the order of the
        // channel's messages is compared.
        assertEquals(ids, chat().map { it.id }.filter { it in ids })
        // The channel's oldest message on the server is not one of the two posted here; its text
        // begins with "Agent ".
        assertEquals("Agent ", chat().first { it.id == ids[0] }.content!!.text!!.take(6))
        // The messages shown were also stored in the database under this agent's id.
        assertTrue(MessageDbHelper.loadRecentMessages(id).map { it.id }.containsAll(ids))

        GlobalWebSocketManager.disconnect() // offline, the chat comes from the database
        // Switching away and back reloads the chat, and with no session it can only come from the
        // database. The file message also keeps its filename through storage.
        HomeHelper.switchToAgent(other.first)
        HomeHelper.switchToAgent(id)
        assertTrue(chat().map { it.id }.containsAll(ids))
        assertEquals("a.md", chat().single { it.msg_type == "file" }.content?.filename)
    }

    @Test
    fun `live messages - shown when isShowMsg takes them, and a fresh open_browser action starts the browser`() {
        val (id, channel) = newAgent("Watch the news")
        // The browser can only start once chrome.exe is under the Chrome directory; if it is
        // missing, it is unzipped from chrome-win.zip into the app data directory first.
        if (!FileUtil.getChromeDir().resolve("chrome.exe").exists()) {
            FileUtil.extractZipWithProgress("chrome-win.zip", FileUtil.getAppDataDir(), 0, 0, 0, 0) {}
        }
        home(id)
        // An empty text is never shown: isShowMsg rejects a text message whose text is empty.
        post(channel, "text", "text" to "")
        // An interactive message carrying actions is not shown either. Being fresh, its
        // open_browser action starts the browser instead.
        post(channel, "interactive", "text" to "sign in there", "actions" to listOf(mapOf("action" to "open_browser")))
        post(channel, "text", "text" to "hello")
        try {
            showsText("hello")
            // Exactly two messages are shown, the agent's earlier note and hello, so neither the
            // empty text nor the action message got into the chat.
            assertEquals(listOf("Agent ", "hello"), chat().map { it.content!!.text!!.take(6) })
            waitUntil { browsers().isNotEmpty() }
        } finally {
            // Runs whether or not the asserts pass: each browser's child processes are killed
            // first, then the browser, so none is left running.
            browsers().forEach { browser -> browser.descendants().forEach { it.destroy() }; browser.destroy() }
        }
    }

    /**
     * Browsers are found among this JVM's descendant processes by the profile name in their
     * command line; a process whose command line can't be read counts as not matching.
     */
    private fun browsers() = ProcessHandle.current().descendants()
        .filter { "ChromeDebugProfile" in it.info().commandLine().orElse("") }.toList()

    @Test
    fun `reply - a button, typed text and a textarea go out as replies and show in the chat`() {
        val (id, channel) = newAgent("Plan a trip")
        home(id)
        // A single interactive message offers all three reply forms, so all three replies point
        // back to the same question.
        post(channel, "interactive", "text" to "Where to?", "buttons" to listOf(mapOf("action" to "reply", "id" to "sea", "text" to "The sea")),
            "input" to mapOf("placeholder" to "a town"), "textarea" to mapOf("placeholder" to "why", "rows" to 3))
        val question = showsText("Where to?")
        HomeHelper.dispatch(UiAction.ButtonReplayMessage(question, question.content!!.buttons!!.single()))
        showsText("The sea")
        HomeHelper.dispatch(UiAction.InputReplayMessage(question, "Nice"))
        showsText("Nice")
        // isTextarea routes the reply through the textarea path; the newline must survive both
        // into the chat and onto the server.
        HomeHelper.dispatch(UiAction.InputReplayMessage(question, "Warm\nand calm", isTextarea = true))
        val reply = showsText("Warm\nand calm")
        // The reply is shown as sent by the signed-in user, named by the account's email.
        assertEquals(user.email, reply.user?.name)
        // The server's last three messages on the channel are the replies, in sending order, and
        // each one names the question in reply_msg_id.
        val stored = server.messages(channel).takeLast(3).map { it["content"] as Map<*, *> }
        assertEquals(listOf("The sea", "Nice", "Warm\nand calm"), stored.map { it["text"] })
        assertTrue(stored.all { it["reply_msg_id"] == question.id })
    }

    private fun askImage(channel: String): ReceiveMessage {
        post(channel, "interactive", "text" to "Send a photo", "upload" to mapOf("max_size" to 1048576))
        val ask = showsText("Send a photo")
        // Marks this message as the one a picked image answers; the wait is needed because
        // dispatch updates the view state asynchronously.
        HomeHelper.dispatch(UiAction.SetImageMsgId(ask.id))
        waitUntil { HomeHelper.viewState.value.imageMsgId == ask.id }
        return ask
    }

    @Test
    fun `image reply - the picked image is uploaded to the presigned URL and the reply carries its URL`() {
        val (id, channel) = newAgent("Tag my photos")
        home(id)
        askImage(channel)
        // 300 bytes taken from a running counter wrapped into bytes: non-empty content that the
        // download can be compared against byte for byte.
        val image = File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(300) { it.toByte() }); deleteOnExit() }
        HomeHelper.dispatch(UiAction.HandleImageSelected(ImageResult(image.name, image.length(), FileUtil.getMimeType(image), image.path)))
        // The reply's text is a URL under the server's upload path. Downloading it and comparing
        // bytes shows that the file really reached the presigned URL.
        waitUntil { chat().any { it.content?.text.orEmpty().startsWith("${server.url}/files/upload/") } }
        val url = chat().first { it.content?.text.orEmpty().startsWith(server.url) }.content!!.text!!
        assertTrue(URI(url).toURL().readBytes().contentEquals(image.readBytes()))
        // A finished upload clears imageMsgId, so the picker can open again for a later request.
        assertEquals(null, HomeHelper.viewState.value.imageMsgId)
    }

    @Test
    fun `image reply errors - a size the platform refuses and a file gone before the PUT are shown, the picker can open again`() {
        val (id, channel) = newAgent("Tag more photos")
        home(id)
        val ask = askImage(channel)
        // A length of 0 brings the platform's size error, which is shown as the error even though
        // the path does not exist.
        HomeHelper.dispatch(UiAction.HandleImageSelected(ImageResult("empty.png", 0, "image/png", "/nonexistent/empty.png")))
        waitUntil { shown.isNotEmpty() }
        assertEquals("file_size must be 1 byte to 20 MB", shown.single())
        assertEquals(null, HomeHelper.viewState.value.imageMsgId) // else the same message's "+" would not open the picker
        HomeHelper.dispatch(UiAction.SetImageMsgId(ask.id))
        waitUntil { HomeHelper.viewState.value.imageMsgId == ask.id }
        // A length of 10 passes the platform's size check, so the failure comes later, at the PUT
        // of a file that is not there, and the app's own upload error text is shown.
        HomeHelper.dispatch(UiAction.HandleImageSelected(ImageResult("gone.png", 10, "image/png", "/nonexistent/gone.png")))
        waitUntil { shown.size == 2 }
        assertEquals("图片上传失败", shown[1])
        // Neither attempt posted a reply: the channel's last message is still the request.
        assertEquals("Send a photo", server.messages(channel).last().let { (it["content"] as Map<*, *>)["text"] })
    }

    @Test
    fun `file message - the agent's file is saved in Downloads and the path is shown, a missing one gives the platform's error`() {
        val (id, channel) = newAgent("Write a report")
        runBlocking { // a run of the agent left report.md on the platform
            var run = ""
            // getAgentLocalExecute opens a run, and its request_id lets finishAgentLocalExecute
            // close that run with report.md as an artifact. The content holds the agent id, so the
            // saved file can't be one left by an earlier run.
            HomeHelper.repository.getAgentLocalExecute(user.access_token, id, { run = it.request_id }, fail)
            HomeHelper.repository.finishAgentLocalExecute(user.access_token, id, run,
                AgentLocalExecuteReq(0, "", "", mapOf("report.md" to "# Week $id\n")), {}, fail)
        }
        home(id)
        post(channel, "file", "text" to "📦 report.md", "filename" to "report.md")
        // This file message has a url but no filename, and no run of the agent left a file by that
        // name.
        post(channel, "file", "text" to "📦 lost.md", "url" to "lost.md")
        // Any report.md left in Downloads by an earlier run is deleted first, so reading it
        // afterwards proves a fresh save.
        val saved = File(System.getProperty("user.home"), "Downloads/report.md").apply { delete() }
        HomeHelper.dispatch(UiAction.GetFileDownloadUrl(showsText("📦 report.md")))
        waitUntil { shown.isNotEmpty() }
        // The saved file's absolute path arrives as a ShowError event, so it appears in shown.
        assertEquals(listOf(saved.absolutePath), shown)
        assertEquals("# Week $id\n", saved.readText())

        HomeHelper.dispatch(UiAction.GetFileDownloadUrl(showsText("📦 lost.md")))
        waitUntil { shown.size == 2 }
        // The platform's error text is shown and nothing is written to Downloads.
        assertEquals("agent $id has no file lost.md", shown[1])
        assertFalse(File(saved.parentFile, "lost.md").exists())
    }

    @Test
    fun `live agent events - an agent created, changed and deleted elsewhere is inserted, refreshed and removed`() {
        val (id, _) = newAgent("Read the papers")
        home(id)
        // Created after Home is listening, so this agent reaches the list only as a live event;
        // the wait also needs its runtime loaded.
        val (created, _) = newAgent("Count the birds")
        waitUntil { HomeHelper.findAgentById(created)?.run { goal == "Count the birds" && agentRuntime != null } == true }
        // Passing created changes that agent's goal instead of making a new one.
        newAgent("Count the birds and the bees", created)
        waitUntil { HomeHelper.findAgentById(created)?.goal == "Count the birds and the bees" }
        runBlocking { HomeHelper.repository.delete(user.access_token, created, {}, fail) }
        waitUntil { HomeHelper.findAgentById(created) == null }
        // Handling the delete event removed only the deleted agent.
        assertTrue(HomeHelper.findAgentById(id) != null)
    }

    @Test
    fun `reconnect - when the server drops the connection the app connects again and resubscribes`() {
        val (id, channel) = newAgent("Keep in touch")
        home(id)
        // Kept so the wait below can tell a new session from the old one by identity.
        val before = GlobalWebSocketManager.getSession()
        server.restart()
        // Restarting the server drops the connection; the app has reconnected once a non-null
        // session other than the old one is in place.
        waitUntil { GlobalWebSocketManager.getSession().let { it != null && it !== before } }
        // A message posted after reconnecting reaches the chat only if the channels were
        // subscribed again.
        post(channel, "text", "text" to "still here")
        showsText("still here")
    }

    @Test
    fun `reconnect - a session that ends after a newer one connected leaves the newer one's ping monitor running`() {
        // The client is closed by use when the test ends, which ends any session still open.
        HttpClient(CIO) { install(WebSockets) }.use { client ->
            fun connect() = scope.launch {
                client.webSocket(AppConfig.getHost().address, request = { header(HttpHeaders.Authorization, "Bearer ${user.access_token}") }) {
                    ReConnectHandler().reConnect(this)
                }
            }
            val older = connect()
            waitUntil { GlobalWebSocketManager.getReceiveJob() != null }
            // The ping monitor installed for the older session.
            val olderMonitor = GlobalWebSocketManager.getReceiveJob()
            connect()
            // The newer session has installed its own monitor once the receive job is a different
            // non-null object.
            waitUntil { GlobalWebSocketManager.getReceiveJob().let { it != null && it !== olderMonitor } }
            // Ending the older session must leave the monitor installed by the newer session
            // active.
            runBlocking { older.cancelAndJoin() }
            assertTrue(GlobalWebSocketManager.getReceiveJob()?.isActive == true)
        }
    }
}
