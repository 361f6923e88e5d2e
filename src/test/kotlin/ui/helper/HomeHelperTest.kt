/*
 * Drives Home and the console through `HomeHelper.dispatch`, with a fresh user for each test
 * instance and every ViewEvent recorded in `events`. `create` saves an agent on the platform,
 * waits until the platform has built it, clears local rows left under that id, and stores a ready
 * schedule row unless it is a draft. `load` resets HomeHelper and dispatches InitData, then waits
 * until the agents are listed in the given order, every schedule holds the SECRET key and one
 * agent is selected. Tests then act through dispatch and check HomeHelper's view state, the agent
 * list, the database helpers and the platform, polling with `waitUntil` because the work runs
 * asynchronously.
 */
package ui.helper

import androidx.compose.runtime.mutableStateMapOf
import db.AgentScheduleDbHelper
import db.MessageDbHelper
import db.RefinementDbHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.agent.Agent
import model.agent.AgentReq
import model.agent.AgentSchedule
import model.agent.Refinement
import model.agent.Task
import model.websocket.Content
import model.websocket.ReceiveMessage
import support.TestEnv
import theme.I18n
import ui.helper.HomeHelper.UiAction
import ui.helper.HomeHelper.ViewEvent
import ui.helper.managers.AgentScheduleManager
import ui.helper.managers.ChromeDebugManager
import ui.helper.managers.GlobalWebSocketManager
import utils.FileUtil
import utils.ProcessManager
import utils.Util
import java.net.URI
import java.util.Collections
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Home and the console through HomeHelper.dispatch against the in-process stand-in: the
 * agent list, searching, selecting, duplicating, destroying, secrets, schedules and Chrome's debug
 * mode.
 */
class HomeHelperTest {
    companion object {
        /**
         * Shared by all instances, so each test signs in its own e-mail and sees only the agents
         * it made.
         */
        private val users = AtomicInteger()
        /**
         * The secret setting that the runtime of each agent built by `create` declares; `load`
         * waits for this key to know a refresh has finished.
         */
        private const val SECRET = "WATCH_API_KEY"
    }

    private val user = TestEnv.user("home-${users.incrementAndGet()}@example.com")
    private val repository = HomeHelper.repository
    /**
     * Synchronized because the collector appends from a Default thread while the test thread
     * checks membership.
     */
    private val events: MutableList<ViewEvent> = Collections.synchronizedList(mutableListOf())
    private val scope = CoroutineScope(Dispatchers.Default)

    @BeforeTest
    fun signIn() {
        TestEnv.openHome(user)
        // UNDISPATCHED starts collecting on this thread up to its first suspension, so events from
        // the test's first dispatch are recorded.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { HomeHelper.eventFlow.collect { events += it } }
    }

    @AfterTest
    fun signOut() {
        scope.cancel()
        TestEnv.closeHome()
    }

    /**
     * Fixed 10 s deadline with 20 ms polls; the failure shows the events so far and the selected
     * agent id.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events: $events, selected: ${HomeHelper.viewState.value.selectAgentId}" }
            Thread.sleep(20)
        }
    }

    /**
     * An agent made on the platform as screen 4 saves it, with a ready schedule row unless [draft].
     * Its task has a secret setting, so the end of each agent's first refresh shows in its schedule.
     */
    private fun create(goal: String, draft: Boolean = false): Int {
        var id = 0
        // Public agent 106 with empty form data and settings, in the state maps that Task takes.
        val task = Task(106, mutableStateMapOf(), mutableStateMapOf())
        runBlocking {
            // Agent id 0 asks the platform for a new agent; its id comes from the success
            // callback, and the error callback throws.
            repository.saveAgent(user.access_token, 0, AgentReq(3, goal, listOf(task), context = null, language = "English", intelligence = 0, thinking = 0, memory = 0),
                { id = it.agent.id }, { c, m -> error("$c $m") })
        }
        // Waiting for the build keeps its announcement out of any Home opened later in the test.
        TestEnv.platformBuilt(user, id)
        // what an earlier run left under this id (the stand-in counts from 1 again)
        AgentScheduleDbHelper.deleteByUserAndAgent(user.id, id)
        MessageDbHelper.deleteByAgentId(id)
        RefinementDbHelper.deleteByAgentId(id)
        // Only ready agents get a row here with status 1; a draft has none until the console
        // creates one.
        if (!draft) AgentScheduleDbHelper.save(AgentSchedule(user.id, id, "agent.py", status = 1))
        return id
    }

    /**
     * `agent` and `schedule` read HomeHelper's in-memory list, while `stored` reads the schedule
     * table, so tests can compare what is shown with what is kept.
     */
    private fun agent(id: Int): Agent? = HomeHelper.findAgentById(id)
    private fun schedule(id: Int) = agent(id)?.agentSchedule
    private fun stored(id: Int) = AgentScheduleDbHelper.findByUserId(user.id).find { it.agentId == id }

    /** The console's start (and a restart): the list loaded with each agent's detail and runtime. */
    private fun load(vararg ids: Int) {
        // The reset drops all held state before InitData with `cacheOnly = false`, so each call
        // behaves like a fresh start of the console.
        HomeHelper.resetState()
        HomeHelper.dispatch(UiAction.InitData(cacheOnly = false))
        // The order must match exactly, e.g. `load(b, a)` needs b listed first; -1 means no agent
        // is selected.
        waitUntil("agents $ids listed and refreshed") {
            HomeHelper.agents.map { it.id } == ids.toList() && HomeHelper.agents.all { it.agentSchedule?.secrets?.keys == setOf(SECRET) } &&
                HomeHelper.viewState.value.selectAgentId != -1
        }
    }

    private fun onPlatform(id: Int): Boolean {
        var found = true
        // Any error on the detail call counts as not found, so a destroyed agent reads false.
        runBlocking { repository.getAgentDetail(user.access_token, id, {}, { _, _ -> found = false }) }
        return found
    }

    @Test
    fun `home shell - the tabs and the user menu switch the screen`() {
        // Visits screens 5, 1, 2 and 3, then returns to 0, waiting for each switch before the
        // next.
        for (screen in listOf(5, 1, 2, 3, 0)) {
            HomeHelper.dispatch(UiAction.ChangeSelectScreen(screen))
            waitUntil("screen $screen") { HomeHelper.viewState.value.selectScreen == screen }
        }
    }

    @Test
    fun `load - the list with each agent's schedule, detail, runtime and refinements, blockchains and tokens`() {
        val a = create("Notes on rivers")
        val b = create("Notes on lakes", draft = true)
        RefinementDbHelper.save(Refinement(agentId = a, message = "shorter", status = 0, createdAt = 1))
        // The first agent listed is selected; a's ready row and b's missing one show as "ready"
        // and "draft".
        load(a, b)
        assertEquals(a, HomeHelper.viewState.value.selectAgentId)
        assertEquals(listOf(I18n.translate("ready"), I18n.translate("draft")), HomeHelper.agents.map { it.statusText })
        assertEquals("Notes on lakes", agent(b)!!.agentDetail!!.goal)
        assertEquals(listOf("shorter"), agent(a)!!.agentRefines.map { it.message })
        // The draft had no stored row, so this one was written by the load.
        assertEquals("agent.py", stored(b)!!.fileName)
        // Blockchains and tokens arrive separately from the list, so they are polled for after it.
        waitUntil("blockchains and tokens") {
            HomeHelper.viewState.value.blockchains.isNotEmpty() && HomeHelper.viewState.value.blockchainTokens.isNotEmpty()
        }
    }

    @Test
    fun `select - the agent's stored and cached messages shown, each once`() {
        val a = create("Select A")
        val b = create("Select B")
        load(a, b)
        // One message sits in the database, another only in the websocket cache on b's channel;
        // selecting b must show both.
        MessageDbHelper.saveMessage(b, ReceiveMessage("stored-$b", "text", Content(text = "from the database"), timestamp = 100))
        val cached = ReceiveMessage("cached-$b", "system", Content(text = "from the chat cache"), timestamp = 200)
        GlobalWebSocketManager.cacheMessage(agent(b)!!.chatbot_channel_id, cached)

        HomeHelper.dispatch(UiAction.ChangeSelectAgentId(b))
        waitUntil("B's messages") {
            HomeHelper.viewState.value.selectAgentId == b &&
                HomeHelper.viewState.value.messageList.map { it.id }.containsAll(listOf("stored-$b", "cached-$b"))
        }
        // Selecting b also writes the cached message into the database.
        assertTrue(MessageDbHelper.loadRecentMessages(b).any { it.id == "cached-$b" })

        // a selection and the websocket's collector hand on the same new message at once
        val late = ReceiveMessage("late-$b", "text", Content(text = "late"), timestamp = 300)
        // The barrier releases both threads together, so two `handleMessages` calls with the same
        // message overlap, and the message must appear only once.
        val barrier = CyclicBarrier(2)
        List(2) { thread { barrier.await(); HomeHelper.handleMessages(listOf(late)) } }.forEach { it.join() }
        assertEquals(1, HomeHelper.viewState.value.messageList.count { it.id == late.id })
    }

    @Test
    fun `search - changes sent in a row end with the last, the list filtered by it`() {
        val solar = create("Summarise solar news weekly")
        val copper = create("Watch the price of copper")
        load(solar, copper)
        // Five dispatches, "s" to "solar"; the state is read right after with no wait, so the last
        // input is already applied when dispatch returns.
        for (n in 1..5) HomeHelper.dispatch(UiAction.UpdateSearchInput("solar".take(n))) // keystrokes in the search field
        assertEquals("solar", HomeHelper.viewState.value.searchInput)
        assertEquals(listOf(solar), HomeHelper.searchAgents().map { it.id })
        HomeHelper.dispatch(UiAction.UpdateSearchInput(""))
        // An empty search lists every agent again, in load order.
        assertEquals(listOf(solar, copper), HomeHelper.searchAgents().map { it.id })
    }

    @Test
    fun `destroy - everything of the agent gone, the next selected, duplicate - the copy first and selected`() {
        // b is loaded first so it is selected; its folder, message, refinement and a running
        // process registered under b's id give Destroy something to remove in each place.
        val b = create("Destroy me")
        val a = create("Copy me")
        load(b, a)
        assertEquals(b, HomeHelper.viewState.value.selectAgentId)
        waitUntil("B's history") { HomeHelper.viewState.value.messageList.isNotEmpty() }
        val folder = FileUtil.getAppFile("${user.id}_agent_$b").apply { mkdirs(); resolve("agent.py").writeText("print(1)") }
        MessageDbHelper.saveMessage(b, ReceiveMessage("m-$b", "text", Content(text = "hi"), timestamp = 1))
        RefinementDbHelper.save(Refinement(agentId = b, message = "more", status = 0, createdAt = 1))
        val process = ProcessBuilder("sleep", "60").start()
        ProcessManager.registerProcess(b.toString(), process)

        HomeHelper.dispatch(UiAction.Destroy) // DestroyDialog's confirm
        // After destroying the selected agent, the remaining one becomes selected.
        waitUntil("B gone, A selected") { agent(b) == null && HomeHelper.viewState.value.selectAgentId == a }
        waitUntil("B's process ended") { !process.isAlive }
        assertNull(stored(b))
        assertFalse(folder.exists())
        assertEquals(emptyList(), MessageDbHelper.loadRecentMessages(b))
        assertEquals(emptyList(), RefinementDbHelper.findByAgentId(b))
        assertFalse(onPlatform(b))

        // Duplicate copies the selected agent, a: the copy has a new id on the platform, is put at
        // the top of the list, is selected, and a ScrollToBegin event follows.
        HomeHelper.dispatch(UiAction.Duplicate)
        waitUntil("the copy") { HomeHelper.agents.size == 2 && HomeHelper.viewState.value.selectAgentId == HomeHelper.agents[0].id }
        val copy = HomeHelper.agents[0]
        assertEquals("Copy me", copy.goal)
        assertTrue(copy.id != a && onPlatform(copy.id))
        waitUntil("the scroll to the top") { ViewEvent.ScrollToBegin in events }
    }

    @Test
    fun `destroy - a refused call is shown and keeps the agent, the last agent gone leaves none selected`() {
        val a = create("Not theirs")
        load(a)
        // Signed in as another user, the platform refuses the destroy; the error is shown and the
        // agent stays listed and on the platform.
        UserHelper.viewStateFlow.value = UserHelper.ViewState(TestEnv.user("home-other@example.com"))
        HomeHelper.dispatch(UiAction.Destroy)
        waitUntil("the error") { ViewEvent.ShowError("no agent $a") in events }
        assertEquals(listOf(a), HomeHelper.agents.map { it.id })
        assertTrue(onPlatform(a))

        UserHelper.viewStateFlow.value = UserHelper.ViewState(user)
        HomeHelper.dispatch(UiAction.Destroy)
        // Destroying the only agent leaves the list empty, nothing selected (-1) and no messages
        // shown.
        waitUntil("nothing selected") { HomeHelper.agents.isEmpty() && HomeHelper.viewState.value.selectAgentId == -1 }
        assertTrue(HomeHelper.viewState.value.messageList.isEmpty())
    }

    @Test
    fun `secrets - the runtime's keys edited, saved and kept across a restart`() {
        val a = create("Watch prices")
        load(a)
        // The runtime supplies the key with an empty value; the save applies to the selected agent
        // and must reach the stored row.
        waitUntil("the runtime's secret keys") { schedule(a)?.secrets == mapOf(SECRET to "") }
        HomeHelper.dispatch(UiAction.UpdateAgentSecrets(mapOf(SECRET to "k-123"))) // AgentSettingDialog's save
        waitUntil("the secret saved") { stored(a)?.secrets == mapOf(SECRET to "k-123") }

        // A fresh load takes the secret from the stored row, not from the runtime's empty value.
        load(a)
        waitUntil("the secret kept") { schedule(a)?.secrets == mapOf(SECRET to "k-123") }
        assertEquals(mapOf(SECRET to "k-123"), stored(a)!!.secrets)
    }

    @Test
    fun `schedule - interval and next start saved, the timer running, kept across a restart`() {
        val a = create("On a schedule")
        load(a)
        // One day is 86_400_000 ms, so the next start must lie between the time before the
        // dispatch plus a day and the time now plus a day.
        val day = 24 * 60 * 60 * 1000L
        val before = System.currentTimeMillis()
        HomeHelper.dispatch(UiAction.UpdateAgentScheduleInterval(I18n.translate("schedule_every_day")))
        waitUntil("the interval") { schedule(a)?.let { it.intervalTime == day && it.scheduleTimer?.isRunning() == true } == true }
        assertTrue(schedule(a)!!.nextStartTime in before + day..System.currentTimeMillis() + day)
        val first = schedule(a)!!.scheduleTimer!!
        assertTrue(first.isRunning())

        // Two hours from now, passed through Util both ways so that `millis` is the value the app
        // derives from the chosen time.
        val next = with(Util) { (System.currentTimeMillis() + 2 * 60 * 60 * 1000L).toLocalDateTime() }
        val millis = with(Util) { next.toEpochMillis() }
        HomeHelper.dispatch(UiAction.UpdateAgentScheduleNextStartTime(next)) // CalendarDialog's save
        waitUntil("the next start") { schedule(a)?.nextStartTime == millis && stored(a)?.nextStartTime == millis }
        // Setting a new start stops the old timer and starts another.
        assertFalse(first.isRunning())
        assertTrue(schedule(a)!!.scheduleTimer!!.isRunning())
        // a time already past is ignored
        AgentScheduleManager.scheduleAt(agent(a)!!, with(Util) { before.toLocalDateTime() }) {}
        assertEquals(millis, schedule(a)!!.nextStartTime)

        // After a restart the interval, next start, label and a running timer all come back from
        // the stored row.
        load(a)
        waitUntil("the timer") { schedule(a)?.scheduleTimer?.isRunning() == true }
        with(schedule(a)!!) {
            assertEquals(listOf(day, millis), listOf(intervalTime, nextStartTime))
            assertEquals(I18n.translate("schedule_every_day"), getIntervalTimeText())
            assertTrue(scheduleTimer!!.isRunning())
        }
    }

    @Test
    fun `interval labels and next run times`() {
        val labels = listOf("schedule_every_min", "schedule_every_5min", "schedule_every_10min", "schedule_every_30min", "schedule_every_hour",
            "schedule_every_12hour", "schedule_every_day", "schedule_every_week", "schedule_every_month").map { I18n.translate(it) }
        val millis = labels.map { AgentScheduleManager.parseIntervalMillis(it) }
        // Labels map to minutes times 60_000, e.g. every hour is 60 × 60_000 = 3_600_000 ms, and
        // each value turns back into its own label.
        assertEquals(listOf(1L, 5, 10, 30, 60, 720, 1440, 10080, 43200).map { it * 60_000 }, millis)
        assertEquals(labels, millis.map { AgentSchedule(1, 1, "agent.py", intervalTime = it).getIntervalTimeText() })
        // "No schedule" and a null label both give 0, and a schedule with no interval set does not
        // count as started.
        assertEquals(listOf(0L, 0L), listOf(I18n.translate("schedule_none"), null).map { AgentScheduleManager.parseIntervalMillis(it) })
        assertFalse(AgentSchedule(1, 1, "agent.py").isStart())

        val now = System.currentTimeMillis()
        // An interval of 0 gives 0; a last run of 0 gives now plus the interval.
        assertEquals(0L, AgentScheduleManager.computeNextRunTime(now - 5, 0))
        assertTrue(AgentScheduleManager.computeNextRunTime(0, 1000) in now + 1000..System.currentTimeMillis() + 1000)
        // For a last run 2500 ms ago with interval 1000, the result is a whole number of intervals
        // after it and no earlier than now, e.g. last + 3000 = now + 500.
        val last = now - 2500
        val next = AgentScheduleManager.computeNextRunTime(last, 1000)
        assertTrue(next in now..System.currentTimeMillis() + 1000 && (next - last) % 1000 == 0L, "$next")
        // A last run still in the future is returned unchanged.
        assertEquals(now + 60_000, AgentScheduleManager.computeNextRunTime(now + 60_000, 1000))
    }

    @Test
    fun `schedule tab - clicking an agent selects it on the console`() {
        val a = create("Tab A")
        val b = create("Tab B")
        load(a, b)
        HomeHelper.dispatch(UiAction.ChangeSelectScreen(5))
        waitUntil("the schedule tab") { HomeHelper.viewState.value.selectScreen == 5 }
        // One action selects b and switches back to the console from the schedule tab.
        HomeHelper.dispatch(UiAction.ChangeSelectAgentIdAndScreen(b, 0))
        waitUntil("B on the console") { HomeHelper.viewState.value.let { it.selectAgentId == b && it.selectScreen == 0 } }
    }

    @Test
    fun `Chrome debug mode - the browser answers on its debugging port, a second start refused`() {
        // The browser binary is copied from test resources only when absent and marked executable.
        val chrome = FileUtil.getChromeDir().resolve("chrome.exe")
        if (!chrome.exists()) {
            chrome.parentFile.mkdirs()
            chrome.writeBytes(javaClass.getResourceAsStream("/stubs/runtime/chrome-win/chrome.exe")!!.readBytes())
            chrome.setExecutable(true)
        }
        // The children existing before the launch are recorded, so the cleanup stops only the
        // browser started here.
        val before = ProcessHandle.current().children().toList().toSet()
        try {
            HomeHelper.dispatch(UiAction.StartChromeDebugMode) // the globe
            // Polls the debugging port's version endpoint until its reply contains the text the
            // test expects; connection failures count as not ready yet.
            waitUntil("the debugging port") {
                runCatching { URI("http://localhost:9222/json/version").toURL().readText() }.getOrNull()?.contains("chrome stand-in") == true
            }
            assertTrue(FileUtil.getAppDataDir().resolve("ChromeDebugProfile").isDirectory)
            // With the browser already running, a second launch returns false.
            assertFalse(ChromeDebugManager.launchChrome())
        } finally {
            (ProcessHandle.current().children().toList() - before).filter { "9222" in it.info().commandLine().orElse("") }.forEach { it.destroy() }
        }
    }
}
