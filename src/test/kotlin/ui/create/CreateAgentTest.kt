/*
 * Drives agent creation and editing through CreateAgentViewModel, CreateTaskViewModel and
 * HomeHelper against the StandInServer, then reads back what the platform holds with
 * `getAgentDetail`. Before each test Home is opened for one user, HomeHelper's ShowError messages
 * are gathered into `errors`, and the domain with id 1 is loaded as `research`; after it the
 * collector is cancelled and Home closed. The view models work asynchronously, so every step sends
 * an action and then polls state through `waitUntil`. `screen4` builds a task view model for a
 * detail, `add` appends public agents one at a time, `save` waits for the console list, and
 * `newAgent` chains all three.
 */
package ui.create

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.agent.Agent
import model.agent.AgentDetail
import model.agent.Domain
import model.agent.PublicAgent
import support.TestEnv
import theme.I18n
import ui.create.CreateTaskViewModel.UiAction
import ui.helper.HomeHelper
import ui.helper.UserHelper
import ui.helper.managers.AgentConfigManager
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * Creating and editing agents through the app's view models and HomeHelper against the
 * in-process stand-in: what the console and screen 4 send, and what the platform then holds.
 */
class CreateAgentTest {
    /**
     * Every instance of the class signs in the same e-mail, so all tests here act as one platform
     * user.
     */
    private val user = TestEnv.user("create-agent@example.com")
    private val repository = HomeHelper.repository
    /**
     * Synchronized because the collector appends from a Default thread while the test thread reads
     * the list in `waitUntil` failure messages.
     */
    private val errors: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Default dispatcher, so collection runs on other threads and keeps going while the test
     * thread blocks in `Thread.sleep` or `runBlocking`.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private lateinit var research: Domain

    @BeforeTest
    fun signIn() {
        TestEnv.openHome(user)
        // UNDISPATCHED runs the launch on this thread up to its first suspension, so the collector
        // is already listening when the test's first action can emit an error.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            HomeHelper.eventFlow.collect { if (it is HomeHelper.ViewEvent.ShowError) errors += it.message }
        }
        // `first` throws if no domain with id 1 comes back, which fails every test before it
        // starts.
        runBlocking { repository.getAgentDomains(user.access_token, { r -> research = r.domains.first { it.id == 1 } }, { c, m -> error("$c $m") }) }
    }

    @AfterTest
    fun signOut() {
        // Cancelling stops this instance's collector, so a later test's errors are never added to
        // this list.
        scope.cancel()
        TestEnv.closeHome()
    }

    /**
     * Polls every 20 ms until the condition holds, with a 10 s default; the failure names what was
     * awaited and lists the errors shown so far.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; errors shown: $errors" }
            Thread.sleep(20)
        }
    }

    /**
     * The error callback throws, so `detail!!` is reached only after a successful reply.
     */
    private fun platform(id: Int): AgentDetail {
        var detail: AgentDetail? = null
        runBlocking { repository.getAgentDetail(user.access_token, id, { detail = it.agent }, { c, m -> error("$c $m") }) }
        return detail!!
    }

    /**
     * Waits for the categories and for as many tasks as the detail holds (null counts as 0), so a
     * reopened saved agent with two tasks is ready only once both are shown.
     */
    private fun screen4(detail: AgentDetail): CreateTaskViewModel = CreateTaskViewModel(repository).apply {
        sendEvent(UiAction.InitData(detail, research))
        waitUntil("the domain's public agents") { state.value.categories.isNotEmpty() && state.value.tasks.size == detail.tasks.orEmpty().size }
    }

    /**
     * Each id goes in at index = current count, which is the end, and the next is sent only after
     * the size grows by one, so `add(101, 102)` leaves [101, 102].
     */
    private fun CreateTaskViewModel.add(vararg publicAgentIds: Int) = publicAgentIds.forEach { id ->
        val count = state.value.tasks.size
        sendEvent(UiAction.AddTask(PublicAgent(id), count))
        waitUntil("task $id added") { state.value.tasks.size == count + 1 }
    }

    /** Saves what screen 4 holds and waits for the agent with that goal in the console list (with its detail). */
    private fun CreateTaskViewModel.save(): Agent {
        // The goal is read before Save, because the saved agent is then found in the console list
        // by goal, and only once its detail has loaded too.
        val goal = state.value.detail.goal
        sendEvent(UiAction.Save)
        waitUntil("the saved agent listed") { HomeHelper.agents.any { it.goal == goal && it.agentDetail?.goal == goal } }
        return HomeHelper.agents.first { it.goal == goal }
    }

    /**
     * `change` is applied after the tasks are added, so it sees and keeps them while setting
     * brain, chain or A2A fields; by default the detail goes out unchanged.
     */
    private fun newAgent(goal: String, vararg publicAgentIds: Int, change: (AgentDetail) -> AgentDetail = { it }): Agent =
        screen4(AgentConfigManager.createNewAgentDetail(research, goal)).run {
            add(*publicAgentIds)
            sendEvent(UiAction.UpdateDetail(change(state.value.detail)))
            save()
        }

    private fun List<PublicAgent>.ids() = map { it.id }

    @Test
    fun `create with auto-assign opens screen 4 with the autopilot's tasks under the typed goal`() {
        // The domains come from CreateAgentViewModel's own load, so the test picks "Research" from
        // exactly what the create dialog shows.
        val domains = CreateAgentViewModel(repository).run {
            onAction(CreateAgentViewModel.UiAction.InitData(user.access_token))
            waitUntil("the domains") { state.value.domains.isNotEmpty() }
            state.value.domains
        }
        val domain = domains.first { it.name == "Research" }
        HomeHelper.createAgentByAutoPilot(domain, "Collect notes and the words used most")
        // The autopilot ends by switching to screen 4 with a new detail: id 0, the typed goal, the
        // domain's default intelligence, and tasks 101 then 102 with the goal in the first task's
        // `task` field.
        waitUntil("screen 4") { HomeHelper.viewState.value.selectScreen == 4 }
        val state = HomeHelper.viewState.value
        assertEquals(domain, state.domain)
        with(state.configAgentDetail) {
            assertEquals(0, id)
            assertEquals("Collect notes and the words used most", goal)
            assertEquals(domain.default_intelligence, intelligence)
            assertEquals(listOf(101, 102), tasks!!.map { it.public_agent_id })
            assertEquals("Collect notes and the words used most", tasks!![0].form_data!!["task"])
        }
    }

    @Test
    fun `the task list takes public agents by category or keyword, in order, with their preset fields`() {
        val vm = screen4(AgentConfigManager.createNewAgentDetail(research, "Compose"))
        fun expanded() = vm.state.value.categories.map { it.category.name to it.category.isExpanded }
        // At first only the first category is expanded; each ToggleCategory flips one category, so
        // the two toggles swap which one is open.
        assertEquals(listOf("Notes" to true, "Analysis" to false), expanded())
        vm.sendEvent(UiAction.ToggleCategory("Analysis"))
        vm.sendEvent(UiAction.ToggleCategory("Notes"))
        waitUntil("the toggles") { expanded() == listOf("Notes" to false, "Analysis" to true) }

        vm.sendEvent(UiAction.Search("keywords"))
        // Only public agent 102 matches the keyword, and an empty query empties the result list
        // rather than listing everything.
        waitUntil("the search") { vm.state.value.searchAgents.ids() == listOf(102) }
        vm.sendEvent(UiAction.Search(""))
        waitUntil("the search cleared") { vm.state.value.searchAgents.isEmpty() }

        vm.add(101)
        // Index 0 inserts at the front, so [101] becomes [102, 101] and task 101 moves to index 1,
        // where its preset form fields and settings are checked.
        vm.sendEvent(UiAction.AddTask(PublicAgent(102), 0))
        waitUntil("task 102 first") { vm.state.value.tasks.ids() == listOf(102, 101) }
        val notes = vm.state.value.tasks[1]
        assertEquals(mapOf("depth" to "quick", "format" to "markdown"), notes.form_data!!.toMap())
        assertEquals(mapOf("MAX_ITEMS" to "10"), notes.settings!!.toMap())

        // MoveTasks takes the whole new order: [102, 101] reversed is [101, 102]; deleting task
        // 101 then leaves [102].
        vm.sendEvent(UiAction.MoveTasks(vm.state.value.tasks.reversed()))
        waitUntil("the move") { vm.state.value.tasks.ids() == listOf(101, 102) }
        vm.sendEvent(UiAction.DeleteTask(notes))
        waitUntil("the delete") { vm.state.value.tasks.ids() == listOf(102) }
    }

    @Test
    fun `brain settings go out with the agent`() {
        // The four brain fields are set after the task is added, and the platform's detail must
        // hold the same four values.
        val agent = newAgent("Brainy", 101) { it.copy(language = "German", intelligence = 5, thinking = 4, memory = 3) }
        with(platform(agent.id)) { assertEquals(listOf("German", 5, 4, 3), listOf(language, intelligence, thinking, memory)) }
    }

    @Test
    fun `a saved new agent is listed with its tasks in order, and saving it again updates it`() {
        val agent = screen4(AgentConfigManager.createNewAgentDetail(research, "Save me")).run {
            add(101, 102)
            // The form data map is changed in place in the view model's state with no action sent,
            // and the saved task on the platform still carries the new text.
            state.value.tasks[0].form_data!!["task"] = "My reading list"
            save()
        }
        // A save returns Home to screen 0.
        assertEquals(0, HomeHelper.viewState.value.selectScreen)
        val saved = platform(agent.id)
        assertEquals(listOf(101, 102), saved.tasks!!.map { it.public_agent_id })
        assertEquals("My reading list", saved.tasks!![0].form_data!!["task"])

        // The saved detail has a platform id, so this second save updates the same agent: the list
        // still holds one id and the tasks come back reversed.
        screen4(saved).run {
            sendEvent(UiAction.UpdateDetail(state.value.detail.copy(goal = "Save me again")))
            sendEvent(UiAction.MoveTasks(state.value.tasks.reversed()))
            waitUntil("the move") { state.value.tasks.ids() == listOf(102, 101) }
            save()
        }
        assertEquals(listOf(agent.id), HomeHelper.agents.map { it.id })
        assertEquals(listOf(102, 101), platform(agent.id).tasks!!.map { it.public_agent_id })
    }

    @Test
    fun `edit opens screen 4 with the agent, its domain and its saved tasks`() {
        val agent = screen4(AgentConfigManager.createNewAgentDetail(research, "Edit me")).run {
            add(102, 101)
            // Changes the second task's setting in place, which belongs to public agent 101 after
            // `add(102, 101)`.
            state.value.tasks[1].settings!!["MAX_ITEMS"] = "3"
            save()
        }
        val detail = HomeHelper.findAgentById(agent.id)!!.agentDetail
        // Editing hands HomeHelper this same detail instance, and it switches to screen 4 with the
        // research domain.
        HomeHelper.dispatch(HomeHelper.UiAction.UpdateConfigAgentDetail(detail))
        waitUntil("screen 4") { HomeHelper.viewState.value.selectScreen == 4 }
        val state = HomeHelper.viewState.value
        assertSame(detail, state.configAgentDetail)
        assertEquals(research, state.domain)
        // A view model opened on the detail shows the saved order, the edited setting "3", and the
        // preset "markdown" that was never touched.
        val tasks = screen4(state.configAgentDetail).state.value.tasks
        assertEquals(listOf(102, 101), tasks.ids())
        assertEquals("3", tasks[1].settings!!["MAX_ITEMS"])
        assertEquals("markdown", tasks[1].form_data!!["format"])
    }

    @Test
    fun `the A2A card of an agent is configured and its URL shown in the console`() {
        val agent = newAgent("Card", 101)
        // Waits until the agent has a runtime, meaning the console's first refresh of it has
        // finished, before the A2A save is sent.
        waitUntil("the console's first refresh") { HomeHelper.findAgentById(agent.id)?.agentRuntime != null }
        val a2a = agent.agentDetail!!.copy(a2a_enabled = true, a2a_price = 2.5, a2a_price_token_id = 1,
            a2a_receive_address = "0x00000000000000000000000000000000000000aa")
        // a wallet that can't be edited (EIP155: the predicted address) is not sent
        HomeHelper.dispatch(HomeHelper.UiAction.SaveA2AConfig(false, a2a))
        // The card URL appearing shows the save was applied; the price fields match and the wallet
        // comes back empty because this save did not send it.
        waitUntil("the card") { HomeHelper.findAgentById(agent.id)?.agentDetail?.a2a_card_url.orEmpty().isNotEmpty() }
        with(HomeHelper.findAgentById(agent.id)!!.agentDetail!!) {
            assertEquals(listOf(true, 2.5, 1, ""), listOf(a2a_enabled, a2a_price, a2a_price_token_id, a2a_receive_address))
        }
        // With `true` the same config is saved again and the wallet is sent and stored.
        HomeHelper.dispatch(HomeHelper.UiAction.SaveA2AConfig(true, a2a))
        waitUntil("the wallet") { HomeHelper.findAgentById(agent.id)?.agentDetail?.a2a_receive_address == a2a.a2a_receive_address }
    }

    @Test
    fun `the registry chain is registered when it changed, the All entry and a new agent's wallet included`() {
        val wallet = "0x00000000000000000000000000000000000000bb"
        // A new agent saved with the "all" chain and a wallet; the test polls until the wallet is
        // on the platform, then checks the chain.
        val agent = newAgent("All chains", 101) {
            it.copy(registry_chain_id = "all", a2a_enabled = true, a2a_price = 1.0, a2a_price_token_id = 2, a2a_receive_address = wallet)
        }
        waitUntil("the wallet") { platform(agent.id).a2a_receive_address == wallet }
        assertEquals("all", platform(agent.id).registry_chain_id)

        // Save is sent straight away instead of through `save()`, whose goal check would pass at
        // once since the goal is already listed; the platform is polled for the new chain instead.
        screen4(platform(agent.id)).run {
            sendEvent(UiAction.UpdateDetail(state.value.detail.copy(registry_chain_id = "eip155:31337")))
            sendEvent(UiAction.Save)
        }
        waitUntil("the chain") { platform(agent.id).registry_chain_id == "eip155:31337" }
    }

    @Test
    fun `failed loads, autopilot tasks and saves are shown`() {
        // CreateAgentViewModel reports through its own event flow, so its errors are gathered
        // apart from HomeHelper's `errors`.
        val failed = Collections.synchronizedList(mutableListOf<String>())
        CreateAgentViewModel(repository).run {
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                events.collect { if (it is CreateAgentViewModel.ViewEvent.ShowError) failed += it.message }
            }
            onAction(CreateAgentViewModel.UiAction.InitData("not-a-token"))
            // A refused token shows "unauthorized" once and leaves the domain list empty.
            waitUntil("the domain load's error") { failed == listOf("unauthorized") }
            assertTrue(state.value.domains.isEmpty())
        }

        // This goal makes the autopilot fail; its translated failure is shown and the screen stays
        // at 0.
        HomeHelper.createAgentByAutoPilot(research, "zzzz qqqq")
        waitUntil("the autopilot's failure") { I18n.translate("agent_text_agent_autopilot_failed") in errors }
        assertEquals(0, HomeHelper.viewState.value.selectScreen)

        // A goal of one space is refused on save with "the goal is empty".
        screen4(AgentConfigManager.createNewAgentDetail(research, " ")).sendEvent(UiAction.Save)
        waitUntil("the save's error") { "the goal is empty" in errors }

        // the chain is registered after the save: its failure is shown, the saved agent still listed
        newAgent("Unknown chain") { it.copy(registry_chain_id = "eip155:1") }
        // Only the chain's error is awaited, and only "Unknown chain" is listed, since the earlier
        // failures saved nothing.
        waitUntil("the chain's error") { "unknown chain_id eip155:1" in errors }
        assertEquals(listOf("Unknown chain"), HomeHelper.agents.map { it.goal })
    }
}
