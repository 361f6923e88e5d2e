/*
 * Runs the local agent runtime end to end. ResourcesHelper unzips python and chrome and records
 * their versions in SettingSharedPreferences, and HomeHelper's actions build, refine, fetch, run,
 * stop and schedule agents. Results are read from the agent's folder, the local databases, the
 * websocket chat cache and the runs TestEnv.server records. runtimeAndUser makes sure python.exe
 * exists and the dependencies are downloaded before Home opens, and signOut kills every process
 * ProcessManager started. Most tests make a fresh agent with newAgent, wait in home until it is
 * built and its chat loaded, and poll with waitUntil because the work is asynchronous.
 */
package ui.helper.managers

import config.SettingSharedPreferences
import db.AgentScheduleDbHelper
import db.MessageDbHelper
import db.RefinementDbHelper
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.agent.AgentReq
import model.agent.AgentRuntime
import model.agent.LocalBuildResp
import model.system.RuntimeVersion
import support.TestEnv
import ui.helper.HomeHelper
import ui.helper.HomeHelper.UiAction
import ui.helper.ResourcesHelper
import ui.helper.UserHelper
import ui.login.waitUntil
import utils.FileUtil
import utils.ProcessManager

/**
 * The local runtime through the app's own classes against the in-process stand-in: the
 * runtimes unzipped at splash, agents built, refined, fetched, run, stopped, scheduled and served
 * over A2A as processes of python.exe (the stand-in runs this machine's python3) in
 * `<data>/<userId>_agent_<id>`.
 */
class RuntimeTest {
    private val user = TestEnv.user("runtime@example.com")
    private val repository = HomeHelper.repository
    private val prefs = SettingSharedPreferences
    /**
     * The interpreter every agent, build and script runs with; its presence decides whether
     * runtimeAndUser unzips the runtimes.
     */
    private val python = File(FileUtil.getPythonDir(), "python.exe")
    /**
     * IO scope for the state collector and the script launches; signOut cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @BeforeTest
    fun runtimeAndUser() {
        // The runtimes are unzipped only when python.exe is missing, and the wait lasts until the
        // file can be executed.
        if (!python.exists()) {
            ResourcesHelper.onAction(ResourcesHelper.UiAction.InitZipResources)
            waitUntil { python.canExecute() }
        }
        // Dependencies are fetched before Home opens, so agent folders can get director.py.
        runBlocking { FileUtil.downloadDependencies("${TestEnv.server.url}/files/runtime/dependencies.zip") {} }
        TestEnv.openHome(user)
    }

    @AfterTest
    fun signOut() {
        scope.cancel()
        TestEnv.closeHome()
        // Runs after Home is closed so it catches agent processes that are still running, such as
        // a long run or a scheduled one.
        ProcessManager.destroyAllProcesses()
    }

    private fun runtime(id: Int): AgentRuntime {
        var r: AgentRuntime? = null
        // Throws on a platform error; r!! also fails if the success callback never ran.
        runBlocking { repository.getAgentRuntime(user.access_token, id, { r = it.runtime }, { c, m -> error("$c $m") }) }
        return r!!
    }

    /**
     * id 0 creates an agent and any other id changes that agent; a2a sets a2a_enabled. Returns the
     * saved agent's id.
     */
    private fun save(id: Int, goal: String, a2a: Boolean = false): Int {
        var saved = 0
        runBlocking {
            repository.saveAgent(user.access_token, id, AgentReq(1, goal, null, context = null, language = "", intelligence = 0,
                thinking = 0, memory = 0, a2a_enabled = a2a), { saved = it.agent.id }, { c, m -> error("$c $m") })
        }
        return saved
    }

    /**
     * An agent saved on the platform and built there (before Home listens, so its agent_built goes
     * unheard), with nothing on this machine from an earlier run's agent of that id.
     */
    private fun newAgent(goal: String, a2a: Boolean = false): Int = save(0, goal, a2a).also { id ->
        AgentScheduleDbHelper.deleteByUserAndAgent(user.id, id)
        RefinementDbHelper.deleteByAgentId(id)
        MessageDbHelper.deleteByAgentId(id)
        folder(id).deleteRecursively()
        TestEnv.platformBuilt(user, id)
    }

    private fun agent(id: Int) = HomeHelper.findAgentById(id)
    /**
     * single throws unless this user has exactly one stored schedule for the agent.
     */
    private fun stored(id: Int) = AgentScheduleDbHelper.findByUserId(user.id).single { it.agentId == id }
    /**
     * Also used with id 0 as a scratch agent folder by the bootstrap and bad-spec tests.
     */
    private fun folder(id: Int) = FileUtil.getAppFile("${user.id}_agent_$id")
    /**
     * The text of each cached message in the agent's channel, skipping messages without text; the
     * agent must already be listed.
     */
    private fun chat(id: Int) = GlobalWebSocketManager.messages.value[agent(id)!!.chatbot_channel_id].orEmpty().mapNotNull { it.content?.text }
    private fun runs(id: Int) = TestEnv.server.runs(id)

    /** Home started: the agents listed, their files fetched, the websocket subscribed (their chat history in). */
    private fun home(vararg ids: Int) {
        HomeHelper.dispatch(UiAction.InitData(cacheOnly = false))
        waitUntil {
            // An agent counts as ready once its schedule has a built time above 0 and its channel
            // history has arrived.
            ids.all { id -> agent(id)?.agentSchedule?.latestBuiltAt?.let { it > 0 } == true && chat(id).isNotEmpty() }
        }
    }

    @Test
    fun `resources - a missing runtime unzips at splash with progress, an outdated one on upgrade, a failed unzip saves no version`() {
        val state = ResourcesHelper.getState()
        val overlay = Collections.synchronizedList(mutableListOf<Int>())
        // Progress is recorded only while the automatic python update is active, so a non-empty
        // list shows the overlay was up.
        scope.launch(Dispatchers.Unconfined) { state.collect { if (it.needUpdateResources.isPythonAuto) overlay += it.process } }
        // With both runtimes removed and their versions blanked, the splash path must unzip both.
        FileUtil.deleteRecursively(FileUtil.getPythonDir())
        FileUtil.deleteRecursively(FileUtil.getChromeDir())
        prefs.saveSetting("python_sp_version", "")
        prefs.saveSetting("chrome_sp_version", "")
        ResourcesHelper.onAction(ResourcesHelper.UiAction.InitZipResources)
        // The versions are saved only after unzipping, so their values mark the end of the work.
        waitUntil { prefs.getSetting("python_sp_version") == "1.0.5" && prefs.getSetting("chrome_sp_version") == "1.0.0" }
        assertTrue(python.canExecute() && File(FileUtil.getChromeDir(), "chrome.exe").canExecute())
        // The overlay's progress ends at 100.
        assertEquals(100, state.value.process)
        assertTrue(overlay.isNotEmpty(), "the overlay was shown")

        // an older saved version offers the download button; its dialog's upgrade unzips again
        prefs.saveSetting("python_sp_version", "1.0.4")
        ResourcesHelper.onAction(ResourcesHelper.UiAction.InitZipResources)
        waitUntil { state.value.needUpdateResources.isPythonManual }
        // Only python is outdated, so chrome is not offered.
        assertFalse(state.value.needUpdateResources.isChrome)
        // The saved version stays old until the user chooses to upgrade.
        assertEquals("1.0.4", prefs.getSetting("python_sp_version"))
        ResourcesHelper.onAction(ResourcesHelper.UiAction.UpZipResources)
        waitUntil { prefs.getSetting("python_sp_version") == "1.0.5" }

        // without python.zip the upgrade fails: the offer is dropped, the old version kept for the next check
        val zip = FileUtil.getAppFile("python.zip")
        val aside = File(zip.path + ".aside")
        // With python.zip moved aside the upgrade cannot unzip. The finally block puts the file
        // back and restores the version for later tests.
        Files.move(zip.toPath(), aside.toPath())
        try {
            prefs.saveSetting("python_sp_version", "1.0.4")
            ResourcesHelper.onAction(ResourcesHelper.UiAction.InitZipResources)
            waitUntil { state.value.needUpdateResources.isPythonManual }
            ResourcesHelper.onAction(ResourcesHelper.UiAction.UpZipResources)
            // The failed upgrade drops the offer, yet keeps the old version and the existing
            // python.exe.
            waitUntil { !state.value.needUpdateResources.isPython }
            assertEquals("1.0.4", prefs.getSetting("python_sp_version"))
            assertTrue(python.exists())
        } finally {
            Files.move(aside.toPath(), zip.toPath())
            prefs.saveSetting("python_sp_version", "1.0.5")
        }
    }

    @Test
    fun `resources - Home's bootstrap brings newer dependencies into every agent folder`() {
        // An empty folder shaped like an agent's, used to see the dependencies arrive.
        val folder = folder(0).apply { deleteRecursively(); mkdirs() }
        // A value that no real version equals, so the bootstrap has to download and save a new
        // one.
        prefs.saveSetting("dependencies_sp_version", "old")
        HomeHelper.dispatch(UiAction.GetBootstrap)
        waitUntil { prefs.getSetting("dependencies_sp_version") != "old" }
        assertTrue(File(folder, "director.py").length() > 0)
        val saved = prefs.getSetting("dependencies_sp_version")
        // Builds a RuntimeVersion carrying only a dependencies version and asks whether an update
        // is needed.
        fun needs(version: String?) = RuntimeVersion(extra_data = RuntimeVersion.ExtraData(dependenciesVersion = version)).needUpdateDependencies()
        // The saved version needs no update, while a different string or null does; without
        // extra_data no update is needed at all.
        assertEquals(listOf(false, true, true), listOf(needs(saved), needs("0$saved"), needs(null)))
        assertFalse(RuntimeVersion(extra_data = null).needUpdateDependencies())
        folder.deleteRecursively()
    }

    @Test
    fun `resources - a dependencies download that can't connect fails to the caller, not done`() {
        // Takes a free port and closes it at once, so nothing is listening there and the
        // connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        var done = false
        // The failure reaches the caller as a thrown exception, and the completion callback never
        // runs.
        assertTrue(runCatching { runBlocking { FileUtil.downloadDependencies("http://localhost:$port/dependencies.zip") { done = true } } }.isFailure)
        assertFalse(done)
    }

    @Test
    fun `resources - a dependencies download the server has no file for fails and keeps the zip there`() {
        // The current dependencies.zip is read first; a download the server has no file for must
        // leave it byte for byte the same.
        val zip = FileUtil.getAppFile("dependencies.zip").readBytes()
        var done = false
        assertTrue(runCatching { runBlocking { FileUtil.downloadDependencies("${TestEnv.server.url}/files/runtime/none.zip") { done = true } } }.isFailure)
        assertFalse(done)
        assertContentEquals(zip, FileUtil.getAppFile("dependencies.zip").readBytes())
    }

    @Test
    fun `build - agent_built builds the agent in its folder, with Building and success in the chat, the schedule saved`() {
        val id = newAgent("Collect notes about rivers. Rivers flow.")
        // Home is listening before the goal changes, so the agent_built that follows save is heard
        // and builds the agent locally.
        home(id)
        save(id, "Collect notes about lakes. Lakes are still.")
        waitUntil { "✅ Build Agent_$id success" in chat(id) }
        assertTrue("⏳ Building Agent_$id" in chat(id))
        assertTrue(File(folder(id), "director_log.txt").readText().contains("director: wrote agent.py"))
        // The rebuilt agent.py carries the new goal, not the first one.
        assertTrue(File(folder(id), "agent.py").readText().contains("Lakes are still."))
        val schedule = stored(id)
        // The stored schedule names agent.py, has status 1 and sets AGENT_ID to the agent's id.
        assertEquals(listOf("agent.py", 1, id.toString()), listOf(schedule.fileName, schedule.status, schedule.envs["AGENT_ID"]))
        // The local built time has caught up with the platform's.
        assertTrue(schedule.latestBuiltAt >= agent(id)!!.agentDetail!!.latest_built_at)
        assertEquals(1, agent(id)!!.localStatus)
    }

    @Test
    fun `refine - the user's message rebuilds the agent with it, kept as a refinement`() {
        val id = newAgent("Collect notes about birds.")
        home(id)
        // With the agent selected, a typed message that answers no question goes to it as a
        // refinement.
        HomeHelper.switchToAgent(id)
        HomeHelper.dispatch(UiAction.InputReplayMessage(null, "Mention the sources"))
        waitUntil { "✅ Build Agent_$id success" in chat(id) }
        assertTrue(File(folder(id), "agent.py").readText().contains("Mention the sources"))
        // The refinement is kept both in RefinementDbHelper and on the listed agent.
        assertEquals(listOf("Mention the sources"), RefinementDbHelper.findByAgentId(id).map { it.message })
        assertEquals(listOf("Mention the sources"), agent(id)!!.agentRefines.map { it.message })
    }

    @Test
    fun `files - a missing folder and an outdated build are fetched from the runtime's files, nested paths too`() {
        val id = newAgent("Collect notes about trees.")
        home(id)
        // The runtime lists the agent's files in order, a nested path among them.
        val files = runtime(id).files!!
        assertEquals(listOf("agent.py", "specs/basic.yaml"), files.keys.toList())
        val spec = File(folder(id), "specs/basic.yaml")
        // The spec carries the goal, and director.py came with the dependencies.
        assertTrue(spec.readText().contains("Collect notes about trees.") && File(folder(id), "director.py").exists())
        val detail = agent(id)!!.agentDetail!!
        with(stored(id)) {
            assertEquals("agent.py" to detail.latest_built_at, fileName to latestBuiltAt)
        }

        // With a file deleted and the local built time set one below the platform's, the refresh
        // sees an outdated build and fetches the files again.
        spec.delete()
        agent(id)!!.agentSchedule = agent(id)!!.agentSchedule!!.copy(latestBuiltAt = detail.latest_built_at - 1)
        HomeHelper.dispatch(UiAction.RefreshAgentDetailAndRuntime(agent(id)!!))
        waitUntil { spec.exists() && agent(id)!!.agentSchedule!!.latestBuiltAt == detail.latest_built_at }
    }

    @Test
    fun `run and stop - the output and artifact reach the chat and the platform, a stop ends the process`() {
        val id = newAgent("Rivers flow to the sea. Lakes are still.")
        home(id)
        HomeHelper.switchToAgent(id)
        // RunOrStopAgent toggles: it starts the agent when it is idle and stops it when it is
        // running.
        HomeHelper.dispatch(UiAction.RunOrStopAgent)
        waitUntil { runs(id).size == 1 }
        val first = runs(id).single()
        with(first) {
            assertEquals(0, this["exit_code"])
            assertTrue((this["stdout"] as String).contains("Result: Goal notes: 2 points"))
            // The run's artifact reaches the platform with its exact content.
            assertEquals(mapOf("notes.md" to "# Notes\n\n- Rivers flow to the sea.\n- Lakes are still.\n"), this["artifacts"])
        }
        // The exit note and the artifact's file message reach the chat, and the agent's status
        // goes back to 1.
        waitUntil { chat(id).any { it.startsWith("Agent_$id exit 0") } }
        assertTrue("📦 notes.md" in chat(id))
        assertEquals(1, agent(id)!!.localStatus)

        // agent.py is rewritten to sleep for a minute, so the next run is still alive when the
        // stop is dispatched.
        File(folder(id), "agent.py").writeText("import time\ntime.sleep(60)\n")
        HomeHelper.dispatch(UiAction.RunOrStopAgent)
        // While it runs, the process is tracked under the agent id as a string and the status is
        // 3.
        waitUntil { ProcessManager.isProcessAlive("$id") && agent(id)!!.localStatus == 3 }
        HomeHelper.dispatch(UiAction.RunOrStopAgent)
        waitUntil { runs(id).size == 2 }
        // The stopped run is recorded with a non-zero exit code, and its process is gone.
        assertNotEquals(0, runs(id).single { it != first }["exit_code"])
        assertFalse(ProcessManager.isProcessAlive("$id"))
        waitUntil { agent(id)!!.localStatus == 1 }
    }

    @Test
    fun `processes - exit codes and both streams come back, of a build script too, a missing script or a bad spec fail`() {
        val dir = Files.createTempDirectory("runtime-test").toFile()
        // A million characters go to stderr before anything goes to stdout, and the script exits
        // with 3; both streams have to be captured in full.
        File(dir, "loud.py").writeText("import sys\nsys.stderr.write('e' * 1000000)\nprint('out')\nsys.exit(3)\n")
        // Turns the completion callback into a future and waits up to 30 s for it.
        fun run(script: String): Triple<Int, String, String> {
            val done = CompletableFuture<Triple<Int, String, String>>()
            scope.launch {
                AgentExecutionManager.executePythonScript(script, emptyMap(), emptyMap(), emptyMap(), dir, script) { code, out, err ->
                    done.complete(Triple(code, out, err))
                }
            }
            return done.get(30, TimeUnit.SECONDS)
        }
        val (code, out, err) = run("loud.py")
        assertEquals(listOf(3, "out\n", 1000000), listOf(code, out, err.length))
        val loudBuild = CompletableFuture<List<Any>>()
        scope.launch {
            // The build-script path must hand back the same exit code and both streams.
            AgentExecutionManager.executeBuildScript("loud-build", "pk", null, dir, "loud.py", emptyList()) { c, o, e -> loudBuild.complete(listOf(c, o, e.length)) }
        }
        assertEquals(listOf(3, "out\n", 1000000), loudBuild.get(30, TimeUnit.SECONDS))
        // A missing script makes python exit with 2, and stderr names the file.
        val missing = run("missing.py")
        assertEquals(2, missing.first)
        assertTrue(missing.third.contains("missing.py"))

        val built = CompletableFuture<Boolean>()
        runBlocking {
            // A spec holding only {} gives no goal, so the local build completes with false and
            // its log in folder(0) says why.
            AgentBuildManager(AgentExecutionManager(repository)).startLocalBuild(emptyList(), 0, user.id,
                LocalBuildResp(0, "python", "", mapOf("specs/basic.yaml" to "{}"), emptyMap(), "", emptyList()),
                { _, _ -> }) { built.complete(it) }
        }
        assertFalse(built.get(30, TimeUnit.SECONDS))
        assertTrue(File(folder(0), "director_log.txt").readText().contains("has no agent goal"))
        folder(0).deleteRecursively()
        dir.deleteRecursively()
    }

    @Test
    fun `schedule - the agent runs at its next start, then each interval, the next time saved`() {
        val id = newAgent("Scheduled notes. Every time.")
        home(id)
        // The first start is 1.5 s ahead, and the interval is 2000 ms.
        val start = System.currentTimeMillis() + 1500
        AgentScheduleDbHelper.save(agent(id)!!.agentSchedule!!.copy(intervalTime = 2000, nextStartTime = start))
        // resetState followed by home makes the schedule load again from the database with these
        // times.
        HomeHelper.resetState()
        home(id)
        waitUntil { runs(id).isNotEmpty() }
        // The first run did not begin before the scheduled start, and the second not before one
        // interval later.
        assertTrue(System.currentTimeMillis() >= start)
        waitUntil { runs(id).size == 2 }
        assertTrue(System.currentTimeMillis() >= start + 2000)
        val next = stored(id).nextStartTime
        // The saved next start stays on the grid of start plus whole intervals, at least two
        // intervals on.
        assertTrue(next >= start + 2 * 2000 && (next - start) % 2000 == 0L, "$next")

        // secrets set while the schedule runs outlast its next tick
        AgentScheduleManager.updateScheduleParams(agent(id)!!, mapOf("NOTES_KEY" to "kept"))
        waitUntil { runs(id).size == 3 }
        waitUntil { stored(id).nextStartTime > next }
        assertEquals(mapOf("NOTES_KEY" to "kept"), stored(id).secrets)

        // starts missed while the app was closed: the next slot, no run for each
        val hour = 3_600_000L
        HomeHelper.resetState()
        // The next start is set 3 hours and 1 s in the past with an interval of one hour.
        AgentScheduleDbHelper.save(stored(id).copy(intervalTime = hour, nextStartTime = System.currentTimeMillis() - 3 * hour - 1000))
        val loaded = System.currentTimeMillis()
        home(id)
        // Gives the scheduler time to start any catch-up runs; none must happen.
        Thread.sleep(1500)
        assertEquals(3, runs(id).size)
        // The next start moves to a slot within one interval of loading.
        assertTrue(agent(id)!!.agentSchedule!!.nextStartTime in loaded..loaded + hour)
    }

    @Test
    fun `A2A - a call through the platform is acquired, confirmed, started and run, the caller gets the output`() {
        val id = newAgent("Count the words.", a2a = true)
        home(id)
        // The call carries input text and a 60 s limit; the test waits up to 90 s for the reply.
        val reply = TestEnv.server.a2aCall(id, "Apples and pears. Apples again.", 60).get(90, TimeUnit.SECONDS)
        assertEquals(200, reply.status, reply.msg)
        val run = runs(id).single()
        // Exactly one run was made, marked as an A2A run and exiting with 0.
        assertEquals(true to 0, run["a2a"] to run["exit_code"])
        // The caller's stdout echoes its input, tagged with the run's request id.
        assertTrue((reply.data as Map<*, *>)["stdout"].toString().contains("Input from caller (request ${run["request_id"]}): Apples and pears."))
        // The execution task is dropped once the call is done.
        waitUntil { HomeHelper.a2aManager.getExecutionTask(run["request_id"] as String) == null }
    }
}
