/*
 * Keeps the home screen's state and carries out the actions its screens send. dispatch runs each
 * action on one IO coroutine scope, and the handlers change viewStateFlow, the live agents list
 * and the database. Failures go out as ViewEvents through sendEvent. handleInitData is the entry
 * path: it loads the agents, restores their schedules from the database and starts their timers,
 * loads each agent's detail and files, connects the websocket and selects an agent. From then on,
 * websocket callbacks and schedule ticks feed back into dispatch. Running an agent is a chain:
 * RunAgent asks the server, runs the script locally, then FinishRunAgent reports exit code, output
 * and artifacts back.
 */
package ui.helper

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import db.AgentScheduleDbHelper
import db.MessageDbHelper
import db.RefinementDbHelper
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import model.agent.Agent
import model.agent.AgentDetail
import model.agent.AgentLocalExecuteReq
import model.agent.AgentSchedule
import model.agent.Blockchain
import model.agent.BlockchainToken
import model.agent.ConfigA2AReq
import model.agent.Domain
import model.agent.Refinement
import model.system.ImageResult
import model.system.Version
import model.user.User
import model.websocket.Button
import model.websocket.ChannelMessage
import model.websocket.ReceiveMessage
import model.websocket.ReplyContent
import model.websocket.ReplyPayload
import model.websocket.WebsocketReplay
import repository.HttpRepository
import ui.helper.managers.A2AExecutionManager
import ui.helper.managers.AgentBuildManager
import ui.helper.managers.AgentConfigManager
import ui.helper.managers.AgentExecutionManager
import ui.helper.managers.AgentFileManager
import ui.helper.managers.AgentInitializationManager
import ui.helper.managers.AgentOperationManager
import ui.helper.managers.AgentScheduleManager
import ui.helper.managers.ChromeDebugManager
import ui.helper.managers.FileDownloadManager
import ui.helper.managers.GlobalWebSocketManager
import ui.helper.managers.ImageUploadManager
import ui.helper.managers.VersionManager
import ui.helper.managers.handleExecutionAcquired
import ui.helper.managers.handleExecutionConfirmed
import ui.helper.managers.handleExecutionStarted
import ui.helper.managers.openConnectSession
import utils.MessageUtil
import utils.ProcessManager

/**
 * The store behind Home and every agent job: the agent list, the selected agent and its chat, and
 * the actions the screens send. OnAction.kt routes each action to its handler here.
 */
object HomeHelper {

    /**
     * messageList is a mutable snapshot list, and copy() keeps the same instance. So
     * handleMessages appends into the list every state copy shares, and only switchToAgent or
     * resetState puts a new list in place.
     */
    data class ViewState(
        val selectScreen: Int = 0,
        val selectAgentId: Int = -1,
        val messageList: SnapshotStateList<ReceiveMessage> = mutableStateListOf(),
        val configAgentDetail: AgentDetail = AgentDetail(),
        val domain: Domain = Domain(0, "", "", "", emptyList(), emptyList(), emptyList(), 0, 0, 0),
        val versionInfo: Version? = null,
        val blockchains: MutableList<Blockchain> = mutableListOf(),
        val blockchainTokens: MutableList<BlockchainToken> = mutableListOf(),
        val searchInput: String = "",
        val imageMsgId: String? = null,
    )

    /**
     * onFailure sends LoginExpire for code 401 and ShowError for every other code.
     */
    sealed class ViewEvent {
        data class ShowError(val message: String) : ViewEvent()
        data class LoginExpire(val message: String) : ViewEvent()
        data object ScrollToBegin : ViewEvent()
        data class ScrollToAgentId(val agentId: Int) : ViewEvent()
    }

    /**
     * Every action except UpdateSearchInput goes through dispatch to onAction on the background
     * scope, so the handlers run off the caller's thread.
     */
    sealed class UiAction {
        /**
         * With cacheOnly true, only the agents already in the list get their detail and files
         * reloaded. The list is not fetched again, and timers and the websocket are left as they
         * are.
         */
        data class InitData(val cacheOnly: Boolean) : UiAction()
        data class ChangeSelectAgentId(val agentId: Int) : UiAction()
        data class ChangeSelectScreen(val selectScreen: Int) : UiAction()
        data class ChangeSelectAgentIdAndScreen(val agentId: Int, val selectScreen: Int) : UiAction()
        data object RunOrStopAgent : UiAction()
        data class RunAgent(val agentId: Int) : UiAction()
        /**
         * Dispatched from the script-exit callback in handleRunAgent. requestId is the one the
         * server returned when the run was approved.
         */
        data class FinishRunAgent(
            val agentId: Int,
            val requestId: String,
            val exitCode: Int,
            val stdout: String,
            val stderr: String,
        ) : UiAction()
        data class UpdateAgentSecrets(val secrets: Map<String, String>) : UiAction()
        data class UpdateAgentScheduleInterval(val interval: String) : UiAction()
        /**
         * Sets one next start for the selected agent through AgentScheduleManager.scheduleAt.
         */
        data class UpdateAgentScheduleNextStartTime(val time: LocalDateTime) : UiAction()
        /**
         * Answered with a reply payload that carries only the button's id.
         */
        data class ButtonReplayMessage(val message: ReceiveMessage, val button: Button) : UiAction()

        /**
         * A reply typed into a message's input or textarea; with no message it asks the platform
         * to refine the agent.
         */
        data class InputReplayMessage(
            val message: ReceiveMessage?,
            val text: String,
            val isTextarea: Boolean = false,
        ) : UiAction()
        /**
         * Answers the message whose id is held in imageMsgId. If no message has that id, nothing
         * is uploaded.
         */
        data class HandleImageSelected(val imageResult: ImageResult) : UiAction()
        data object GetBootstrap : UiAction()
        data class UpdateVersionShow(val isShow: Boolean) : UiAction()
        data object Duplicate : UiAction()
        data object Destroy : UiAction()
        /**
         * Carries the Agent object itself, and loadAgentState uses that object rather than looking
         * it up again.
         */
        data class RefreshAgentDetailAndRuntime(val agent: Agent) : UiAction()
        data object StartChromeDebugMode : UiAction()
        data class GetFileDownloadUrl(val message: ReceiveMessage) : UiAction()
        data class UpdateConfigAgentDetail(val agentDetail: AgentDetail?) : UiAction()
        /**
         * When canUpdateAddress is false, the request carries a null receive address.
         */
        data class SaveA2AConfig(val canUpdateAddress: Boolean, val agentDetail: AgentDetail) : UiAction()
        data object RefreshCurrentAgent : UiAction()
        data class SetImageMsgId(val msgId: String) : UiAction()
        data class UpdateSearchInput(val input: String) : UiAction()
    }

    /**
     * One HttpRepository is shared by every manager below and by the handlers that call it
     * directly.
     */
    val repository = HttpRepository()
    val operationManager = AgentOperationManager(repository)
    val a2aManager = A2AExecutionManager(repository)
    private val agentExecutionManager = AgentExecutionManager(repository)
    /**
     * The build manager works through the same execution manager instance that is created above.
     */
    private val buildManager = AgentBuildManager(agentExecutionManager)
    private val fileManager = AgentFileManager()
    private val configManager = AgentConfigManager(repository)
    private val versionManager = VersionManager(repository)
    private val imageUploadManager = ImageUploadManager(repository)
    private val fileDownloadManager = FileDownloadManager(repository)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Dispatchers.IO
     * suits the blocking database, file and process work done in these coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The websocket message collector. connectWebSocket starts it at most once, and resetState
     * cancels it and sets it back to null.
     */
    private var messagesJob: Job? = null
    /**
     * Holds the autopilot callback until onAutoBuildTaskFinished clears it. A new autopilot task
     * replaces it.
     */
    private var autoBuildTaskCallback: AutoBuildTaskCallback? = null

    /**
     * The mutable flow is public so handlers can write it. Readers that need no writes use
     * viewState.
     */
    val viewStateFlow = MutableStateFlow(ViewState())
    val viewState: StateFlow<ViewState> get() = viewStateFlow

    /**
     * extraBufferCapacity lets up to 16 events wait for slow collectors. The channel keeps events
     * until some collector receives them, and each channel event reaches only one collector.
     */
    val eventFlow = MutableSharedFlow<ViewEvent>(extraBufferCapacity = 16)
    val channel = Channel<ViewEvent>(Channel.BUFFERED)
    /**
     * Collectors of event see emissions from both the shared flow and the channel.
     */
    val event = merge(eventFlow, channel.receiveAsFlow())

    /**
     * The signed-in user's agents, newest first.
     */
    @get:JvmName("agents")
    val agents: SnapshotStateList<Agent> = mutableStateListOf()

    /**
     * Returns the live snapshot list itself, not a copy, so callers see later changes.
     */
    fun getAgents(): List<Agent> = agents

    /**
     * Null when UserHelper holds no user. Nearly every handler below then returns without doing
     * anything.
     */
    fun getCurrentUser(): User? = UserHelper.viewStateFlow.value.user

    /**
     * The selected agent, or null when none is selected.
     */
    fun findAgentById(agentId: Int = viewStateFlow.value.selectAgentId): Agent? =
        agents.find { it.id == agentId }

    /**
     * The agents the console lists: all, or those whose label, name or goal holds [search].
     */
    fun searchAgents(search: String = viewStateFlow.value.searchInput): List<Agent> =
        agents.filter { search.isEmpty() || "Agent_${it.id} ${it.name} ${it.goal}".contains(search, ignoreCase = true) }

    /**
     * Handles the action on a background coroutine; a search change is set at once, so the search
     * field follows each keystroke in order.
     */
    fun dispatch(action: UiAction) {
        // handleUpdateSearchInput returns Unit, so this line both updates the state and ends
        // dispatch.
        if (action is UiAction.UpdateSearchInput) return handleUpdateSearchInput(action)
        // Each action gets its own coroutine, so two actions dispatched back to back may run at
        // the same time and finish in either order.
        scope.launch { onAction(action) }
    }

    fun sendEvent(event: ViewEvent) {
        // setEvent is suspending, so the event is sent from a coroutine and sendEvent never blocks
        // its caller.
        scope.launch { setEvent(false, event) }
    }

    /**
     * Runs the block with the signed-in user and the selected agent; does nothing without either.
     */
    internal fun launchWith(block: suspend (User, Agent) -> Unit) {
        // The user and agent are read before launching. The block therefore works on the agent
        // selected at call time, even if the selection changes before it runs.
        val user = getCurrentUser() ?: return
        val agent = findAgentById() ?: return
        scope.launch { block(user, agent) }
    }

    private fun onFailure(code: Int, message: String) {
        // Passed as onError to repository and manager calls throughout this object, so every
        // failure ends up as one of these two events.
        sendEvent(if (code == 401) ViewEvent.LoginExpire(message) else ViewEvent.ShowError(message))
    }

    /**
     * Clears everything held for the signed-in user, at logout.
     */
    fun resetState() {
        // Timers are stopped before the list is cleared. A tick that still arrives finds no agent
        // in onScheduleTick and returns.
        agents.forEach { it.agentSchedule?.scheduleTimer?.stop() }
        agents.clear()
        // Setting the job to null lets the next connectWebSocket start a new collector.
        messagesJob?.cancel()
        messagesJob = null
        // The fresh ViewState also brings a new, empty message list.
        viewStateFlow.value = ViewState()
    }

    fun onAutoBuildTaskFinished() {
        autoBuildTaskCallback = null
    }

    /**
     * Starts an autopilot task for a new agent of the domain; the callback opens screen 4 with it.
     */
    fun createAgentByAutoPilot(domain: Domain, task: String) {
        val user = getCurrentUser() ?: return
        val callback = AutoBuildTaskCallback(domain, task)
        autoBuildTaskCallback = callback
        // The loading flag is turned on before the request goes out; this method does not turn it
        // off again.
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(true))
        scope.launch { repository.createAgentByAutoPilot(user.access_token, domain.id, task, callback) }
    }

    // ----------------------------- agent list -----------------------------

    internal suspend fun handleInitData(action: UiAction.InitData) {
        val user = getCurrentUser() ?: return
        // The cache-only path skips the server list, the websocket and agent selection.
        if (action.cacheOnly) {
            agents.forEach { loadAgentState(user, it) }
            return
        }
        // The old list is replaced only inside onSuccess. On error the agents already listed and
        // their timers stay as they were.
        repository.getAgents(user.access_token, onSuccess = { resp ->
            val schedules = AgentScheduleDbHelper.findByUserId(user.id).associateBy { it.agentId }
            val list = resp.agents.map { agent ->
                // a start missed while the app was closed moves to the next slot, not a run per slot
                agent.agentSchedule = schedules[agent.id]?.let {
                    // A stored schedule whose isStart() is true gets a nextStartTime recomputed
                    // from its stored start and interval. The shifted copy is not saved here; the
                    // next tick saves it. An agent with no stored schedule gets a new one with
                    // fileName "agent.py", saved at once, so every listed agent leaves this block
                    // with a schedule.
                    if (it.isStart()) it.copy(nextStartTime = AgentInitializationManager.computeNextRunTime(it.nextStartTime, it.intervalTime)) else it
                } ?: AgentSchedule(user.id, agent.id, "agent.py").also { AgentScheduleDbHelper.save(it) }
                // Refinements stored on this machine are added to the agent's agentRefines list.
                agent.agentRefines.addAll(RefinementDbHelper.findByAgentId(agent.id))
                agent
            }
            agents.forEach { it.agentSchedule?.scheduleTimer?.stop() }
            agents.clear()
            agents.addAll(list)
            list.forEach { agent ->
                startSchedule(agent)
                // Each agent loads its detail, and then its files, independently. Their callbacks
                // can finish in any order.
                loadAgentState(user, agent)
            }
            connectWebSocket(user)
            val selected = findAgentById() ?: list.firstOrNull()
            if (selected != null) switchToAgent(selected.id)
        }, onError = ::onFailure)
        // Both loaders start once getAgents returns, whether it succeeded or failed.
        scope.launch { BlockchainsLoader(user).invoke(this) }
        scope.launch { BlockchainTokensLoader(user).invoke(this) }
    }

    /**
     * Loads the agent's detail and runtime, then fetches its files when they are missing or older
     * than the latest build.
     */
    private fun loadAgentState(user: User, agent: Agent) {
        // checkAgentFiles runs only after the detail and runtime load succeeds.
        operationManager.refreshAgentDetailAndRuntime(agent.id, user.access_token, onSuccess = {
            scope.launch { checkAgentFiles(user, agent.id) }
        }, onError = ::onFailure)
    }

    private suspend fun checkAgentFiles(user: User, agentId: Int) {
        // The agent is looked up by id again because handleInitData may have replaced the list
        // since the load began.
        val agent = findAgentById(agentId) ?: return
        fileManager.checkAgentState(agent, user.id, { id, status ->
            findAgentById(id)?.let { setStatus(it, status) }
        }) { target, userId, schedule, detail ->
            scope.launch {
                // The agent's runtime file list is passed along with the schedule and detail to
                // the download.
                fileManager.downloadAgentFromApi(userId, schedule, detail, target.agentRuntime?.files) {
                    // The downloaded schedule goes to whichever listed agent has that id when the
                    // download ends; if the agent is gone, it is dropped.
                    findAgentById(target.id)?.agentSchedule = it
                }
            }
        }
    }

    private fun connectWebSocket(user: User) {
        // The callback and the agent-to-channel mapping are set on every call, so a reloaded list
        // is registered again.
        GlobalWebSocketManager.setCallback(webSocketCallback)
        GlobalWebSocketManager.registerAgentsMappingOnly(agents.toList())
        if (messagesJob == null) {
            messagesJob = scope.launch {
                GlobalWebSocketManager.messages.collect(ChatbotMessagesCollector.instance)
            }
        }
        // With an open session, only the subscribe messages are sent again. A new session is
        // opened only when there is no session and no connection; any other case does nothing
        // here.
        val session = GlobalWebSocketManager.getSession()
        if (session != null) {
            scope.launch { GlobalWebSocketManager.sendOtherSubscribeMessages(session) }
        } else if (!GlobalWebSocketManager.isConnected()) {
            scope.launch { openConnectSession(user.access_token) }
        }
    }

    /**
     * Selects the agent and shows its stored messages with those the websocket has cached.
     */
    fun switchToAgent(agentId: Int, onSuccess: (Agent, User) -> Unit = { _, _ -> }) {
        val user = getCurrentUser() ?: return
        val agent = findAgentById(agentId) ?: return
        val stored = MessageDbHelper.loadRecentMessages(agentId)
        // A new list is built for the newly selected agent, so messages shown for the previous
        // agent are never mixed in.
        val messages = mutableStateListOf<ReceiveMessage>().apply { addAll(stored) }
        // This must come before handleMessages, which reads both selectAgentId and messageList
        // from the state.
        viewStateFlow.updateState { it.copy(selectAgentId = agentId, messageList = messages) }
        // Messages the websocket cached for the channel are merged now, before the history request
        // below returns more.
        GlobalWebSocketManager.messages.value[agent.chatbot_channel_id]?.let { handleMessages(it) }
        GlobalWebSocketManager.requestHistory(listOf(agent.chatbot_channel_id))
        // Runs synchronously after selection, still on the caller's thread.
        onSuccess(agent, user)
    }

    /**
     * Adds the selected agent's new messages to its chat, oldest first, and stores them. Called
     * both on selecting and from the websocket's collector: one at a time, or both add a message.
     */
    @Synchronized
    fun handleMessages(list: List<ReceiveMessage>) {
        val agentId = viewStateFlow.value.selectAgentId
        val messages = viewStateFlow.value.messageList
        // Example: the chat holds ids a and b, and the list brings b, c and d, where d fails
        // isShowMsg. Only c is saved and added.
        val known = messages.map { it.id }.toSet()
        val fresh = list.filter { it.id !in known && it.isShowMsg() }
        if (fresh.isEmpty()) return
        // Fresh messages are saved under the selected agent's id.
        fresh.forEach { MessageDbHelper.saveMessage(agentId, it) }
        messages.addAll(fresh)
        // sortBy is stable, so messages with equal timestamps keep their arrival order.
        messages.sortBy { it.timestamp }
    }

    internal fun handleChangeSelectAgentId(action: UiAction.ChangeSelectAgentId) {
        // The refresh is dispatched, so it runs after the switch, on the background scope.
        switchToAgent(action.agentId) { agent, _ -> dispatch(UiAction.RefreshAgentDetailAndRuntime(agent)) }
    }

    internal fun handleChangeSelectAgentIdAndScreen(action: UiAction.ChangeSelectAgentIdAndScreen) {
        handleChangeSelectAgentId(UiAction.ChangeSelectAgentId(action.agentId))
        // The screen changes as soon as switchToAgent returns, while the agent refresh may still
        // be pending.
        viewStateFlow.updateState { it.copy(selectScreen = action.selectScreen) }
    }

    internal fun handleUpdateSearchInput(action: UiAction.UpdateSearchInput) {
        // Runs on the caller's thread, because dispatch does not launch this action.
        viewStateFlow.updateState { it.copy(searchInput = action.input) }
    }

    internal fun handleRefreshAgentDetailAndRuntime(action: UiAction.RefreshAgentDetailAndRuntime) {
        val user = getCurrentUser() ?: return
        loadAgentState(user, action.agent)
    }

    internal fun handleRefreshCurrentAgent() {
        findAgentById()?.let { dispatch(UiAction.RefreshAgentDetailAndRuntime(it)) }
    }

    /**
     * Destroys the selected agent on the server and then everywhere on this machine.
     */
    internal fun handleDestroy() {
        val user = getCurrentUser() ?: return
        val agent = findAgentById() ?: return
        // Errors go through onFailure; the local removal is left to operationManager.
        operationManager.deleteAgent(user.access_token, agent.id, user.id, onError = ::onFailure)
    }

    // ----------------------------- schedule -----------------------------

    private fun setStatus(agent: Agent, status: Int) {
        val schedule = agent.agentSchedule ?: return
        // An unchanged status skips the database write.
        if (schedule.status == status) return
        // The schedule is replaced with a copy. Code holding the old object keeps seeing the old
        // status.
        val updated = schedule.copy(status = status)
        AgentScheduleDbHelper.save(updated)
        agent.agentSchedule = updated
    }

    private fun startSchedule(agent: Agent) {
        val schedule = agent.agentSchedule ?: return
        // The tick callback captures the agent id, not the Agent object, so ticks reach whichever
        // object holds that id after the list is reloaded.
        agent.agentSchedule = schedule.startSchedule(scope) { ticked -> onScheduleTick(agent.id, ticked) }
    }

    /**
     * A schedule's tick: the agent's current schedule takes the next start and the timer (secrets
     * or status set since the timer started stay), then the agent runs.
     */
    private fun onScheduleTick(agentId: Int, ticked: AgentSchedule) {
        val agent = findAgentById(agentId) ?: return
        // Example: the secrets change between ticks. The saved schedule keeps the new secrets and
        // takes only nextStartTime and scheduleTimer from the ticked copy.
        val updated = (agent.agentSchedule ?: ticked).copy(nextStartTime = ticked.nextStartTime, scheduleTimer = ticked.scheduleTimer)
        AgentScheduleDbHelper.save(updated)
        agent.agentSchedule = updated
        // A running process makes handleRunAgent return, so a tick during a run starts nothing.
        dispatch(UiAction.RunAgent(agentId))
    }

    internal fun handleUpdateAgentSecrets(action: UiAction.UpdateAgentSecrets) {
        val agent = findAgentById() ?: return
        // The secrets apply to the selected agent's schedule through AgentScheduleManager.
        AgentScheduleManager.updateScheduleParams(agent, action.secrets)
    }

    internal fun handleUpdateScheduleInterval(action: UiAction.UpdateAgentScheduleInterval) {
        val agent = findAgentById() ?: return
        val schedule = agent.agentSchedule ?: return
        // The interval text is turned into milliseconds before it is stored.
        val interval = AgentScheduleManager.parseIntervalMillis(action.interval)
        val updated = schedule.copy(
            intervalTime = interval,
            nextStartTime = AgentScheduleManager.computeNextRunTime(schedule.nextStartTime, interval)
        )
        AgentScheduleDbHelper.save(updated)
        agent.agentSchedule = updated
        startSchedule(agent)
    }

    internal fun handleUpdateNextStartTime(action: UiAction.UpdateAgentScheduleNextStartTime) {
        val agent = findAgentById() ?: return
        // The tick goes to onScheduleTick, like the regular timer's ticks.
        AgentScheduleManager.scheduleAt(agent, action.time) { ticked -> onScheduleTick(agent.id, ticked) }
    }

    // ----------------------------- build and run -----------------------------

    private fun agentFolder(user: User, agentId: Int): File = utils.FileUtil.getAppFile("${user.id}_agent_$agentId")

    /**
     * Fetches the agent's build files and builds it on this machine, with its refinement when
     * one is given.
     */
    private suspend fun localBuild(agentId: Int, refinement: String? = null) {
        val user = getCurrentUser() ?: return
        val agent = findAgentById(agentId) ?: return
        // Status 2 is set before the request. The build result later sets 1 on success or 4 on
        // failure, and a failed request also sets 4.
        setStatus(agent, 2)
        val onBuild: (model.agent.LocalBuildResp?) -> Unit = { resp ->
            if (resp != null) scope.launch {
                // A null response starts no build. The build manager gets the live agents list and
                // reports interim statuses by agent id.
                buildManager.startLocalBuild(agents, agentId, user.id, resp, { id, status ->
                    findAgentById(id)?.let { setStatus(it, status) }
                }) { ok ->
                    findAgentById(agentId)?.let { setStatus(it, if (ok) 1 else 4) }
                }
            }
        }
        if (refinement == null) {
            repository.localBuildAgent(user.access_token, agentId, onBuild) { code, message ->
                setStatus(agent, 4)
                onFailure(code, message)
            }
        } else {
            // The refinement is stored with status 0 and the current time before the request is
            // sent.
            val saved = Refinement(agentId = agentId, message = refinement, status = 0, createdAt = System.currentTimeMillis())
            RefinementDbHelper.save(saved)
            // The updater gets every stored refinement of the agent, including the one just saved.
            LocalRefineUpdater(agent, RefinementDbHelper.findByAgentId(agentId)).invoke(scope)
            repository.localRefineAgent(user.access_token, agentId, refinement, onBuild) { code, message ->
                setStatus(agent, 4)
                onFailure(code, message)
            }
        }
    }

    internal fun handleRunOrStop() {
        val agent = findAgentById() ?: return
        // Processes are keyed by the agent id as a string, the same key that handleRunAgent and
        // handleFinishRunAgent use.
        if (ProcessManager.isProcessAlive(agent.id.toString())) {
            ProcessManager.stopProcess(agent.id.toString())
            // A stopped run goes back to status 1, the same status a finished run gets.
            setStatus(agent, 1)
        } else {
            dispatch(UiAction.RunAgent(agent.id))
        }
    }

    internal suspend fun handleRunAgent(action: UiAction.RunAgent) {
        val user = getCurrentUser() ?: return
        val agent = findAgentById(action.agentId) ?: return
        // A second run of an agent that is already running returns here, before any request is
        // sent.
        if (ProcessManager.isProcessAlive(agent.id.toString())) return
        // The schedule is read once here, so its envs, secrets and file name are the ones in place
        // at the request.
        val schedule = agent.agentSchedule ?: return
        repository.getAgentLocalExecute(user.access_token, agent.id, onSuccess = { resp ->
            setStatus(agent, 3)
            scope.launch {
                // An empty fileName falls back to "agent.py". The script runs in the agent's own
                // folder under the app directory.
                AgentExecutionManager.executePythonScript(
                    agent.id.toString(), schedule.envs, schedule.secrets, emptyMap(),
                    agentFolder(user, agent.id), schedule.fileName.ifEmpty { "agent.py" }
                ) { exitCode, stdout, stderr ->
                    dispatch(UiAction.FinishRunAgent(agent.id, resp.request_id, exitCode, stdout, stderr))
                }
            }
        }, onError = ::onFailure)
    }

    internal suspend fun handleFinishRunAgent(action: UiAction.FinishRunAgent) {
        val user = getCurrentUser() ?: return
        val agent = findAgentById(action.agentId) ?: return
        // The process entry is stopped even after a normal exit, so isProcessAlive no longer
        // reports it.
        ProcessManager.stopProcess(agent.id.toString())
        setStatus(agent, 1)
        val folder = agentFolder(user, agent.id)
        val artifacts = mutableMapOf<String, String>()
        agent.agentSchedule?.let { schedule ->
            AgentExecutionManager.sendArtifactMessages(schedule, folder) { message ->
                val name = message.content?.url ?: return@sendArtifactMessages
                // The file named by the message's URL is read whole into the artifacts map, keyed
                // by that URL.
                artifacts[name] = folder.resolve(name).readText()
                GlobalWebSocketManager.cacheMessage(agent.chatbot_channel_id, message)
            }
        }
        // Example: 5000 characters of combined output become the last 2000 after trimming. The
        // full stdout and stderr still go to the server below.
        val output = (action.stdout + action.stderr).trim().takeLast(2000)
        MessageUtil.sendSystemMessageToAgent(agent.id, "Agent_${agent.id} exit ${action.exitCode}\n$output", agent.chatbot_channel_id)
        repository.finishAgentLocalExecute(
            user.access_token, agent.id, action.requestId,
            AgentLocalExecuteReq(action.exitCode, action.stdout, action.stderr, artifacts),
            onSuccess = {}, onError = ::onFailure
        )
    }

    // ----------------------------- chat -----------------------------

    private fun reply(message: ReceiveMessage, payload: ReplyPayload) {
        val agent = findAgentById() ?: return
        // Each reply gets a new random id and points at the message it answers.
        val replay = WebsocketReplay(UUID.randomUUID().toString(), content = ReplyContent(message.id, payload))
        // The reply goes to the selected agent's channel, whichever message it answers.
        GlobalWebSocketManager.sendChatbotMessage(agent.chatbot_channel_id, replay)
    }

    internal fun handleButtonReplay(action: UiAction.ButtonReplayMessage) {
        reply(action.message, ReplyPayload(id = action.button.id))
    }

    internal suspend fun handleInputReplay(action: UiAction.InputReplayMessage) {
        val message = action.message
        if (message == null) {
            // With no message, the text becomes a refinement and starts a local build of the
            // selected agent.
            findAgentById()?.let { localBuild(it.id, action.text) }
        } else if (action.isTextarea) {
            reply(message, ReplyPayload(textarea = action.text))
        } else {
            reply(message, ReplyPayload(input = action.text))
        }
    }

    internal fun setImageMsgId(msgId: String?, imageResult: ImageResult?) {
        // Only the message id is kept; null clears the pending image request.
        viewStateFlow.updateState { it.copy(imageMsgId = msgId) }
    }

    /**
     * Uploads the picked image and answers the message that asked for it with the image's URL.
     */
    internal fun handleImageSelected(imageResult: ImageResult) {
        val user = getCurrentUser() ?: return
        val agent = findAgentById() ?: return
        // The message is found before the upload starts, so the reply answers it even if
        // imageMsgId changes while the upload runs.
        val message = viewStateFlow.value.messageList.find { it.id == viewStateFlow.value.imageMsgId } ?: return
        imageUploadManager.uploadImage(user.access_token, agent.id, imageResult, object : ImageUploadManager.UploadCallback {
            override fun onUploadSuccess(result: ImageResult, resultUrl: String) {
                // The id is cleared before replying, so a second pick does not answer the same
                // message again.
                setImageMsgId(null, null)
                reply(message, ReplyPayload(url = resultUrl))
            }

            override fun onUploadError(message: String) {
                setImageMsgId(null, null) // so the same message's picker opens again
                sendEvent(ViewEvent.ShowError(message))
            }
        })
    }

    internal suspend fun handleGetFileDownloadUrl(action: UiAction.GetFileDownloadUrl) {
        val user = getCurrentUser() ?: return
        val agent = findAgentById() ?: return
        // filename wins unless it is empty, then the URL is used. Example: filename "" with url
        // "a.csv" gives "a.csv". With neither, nothing happens.
        val fileName = action.message.content?.filename?.ifEmpty { null } ?: action.message.content?.url ?: return
        repository.downloadAgentFile(user.access_token, agent.id, fileName, onSuccess = { resp ->
            scope.launch {
                // The server first returns a download URL, and only then does the file download
                // start, in a new coroutine.
                fileDownloadManager.download(resp.url, fileName, object : FileDownloadManager.DownloadCallback {
                    override fun onSuccess(fileUrl: String, localPath: String, copiedToClipboard: Boolean) =
                        sendEvent(ViewEvent.ShowError(localPath))

                    override fun onError(message: String) = sendEvent(ViewEvent.ShowError(message))
                })
            }
        }, onError = ::onFailure)
    }

    // ----------------------------- config, A2A, versions -----------------------------

    internal fun handleConfigAgentDetail(agentDetail: AgentDetail?) {
        val user = getCurrentUser() ?: return
        configManager.updateConfigAgentDetail(user.access_token, agentDetail, object : AgentConfigManager.ConfigCallback {
            override fun onConfigUpdated(updatedDetail: AgentDetail, domain: Domain?) {
                // A successful update also switches to screen 4. A null domain keeps the current
                // one.
                viewStateFlow.updateState {
                    it.copy(configAgentDetail = updatedDetail, domain = domain ?: it.domain, selectScreen = 4)
                }
            }

            override fun onError(errorMessage: String) = sendEvent(ViewEvent.ShowError(errorMessage))
        })
    }

    internal suspend fun handleSaveA2AConfig(canUpdateAddress: Boolean, agentDetail: AgentDetail) {
        val user = getCurrentUser() ?: return
        // The enabled flag, price token and price are always sent; the address only when
        // canUpdateAddress is true.
        val req = ConfigA2AReq(
            agentDetail.a2a_enabled, agentDetail.a2a_price_token_id, agentDetail.a2a_price,
            if (canUpdateAddress) agentDetail.a2a_receive_address else null
        )
        // On success the agent is refreshed, if it is still listed, so it shows the saved A2A
        // settings.
        repository.configAgentA2A(user.access_token, agentDetail.id, req, onSuccess = {
            findAgentById(agentDetail.id)?.let { agent -> dispatch(UiAction.RefreshAgentDetailAndRuntime(agent)) }
        }, onError = ::onFailure)
    }

    internal suspend fun handleGetBootstrap() {
        repository.getBootstrap(onSuccess = { resp ->
            val callback = object : VersionManager.VersionCallback {
                override fun onVersionInfo(version: Version) {
                    viewStateFlow.updateState { it.copy(versionInfo = version) }
                }

                override fun onRuntimeVersion(key: String, dependenciesVersion: String, dependenciesUrl: String) {
                    ResourcesHelper.onAction(ResourcesHelper.UiAction.UpdateDependencies(key, dependenciesVersion, dependenciesUrl))
                }
            }
            if (resp.needUpdate()) versionManager.checkVersion(resp.latest_version, resp.deprecated, callback)
            versionManager.checkRuntimeVersion(resp.runtime_version, callback)
        }, onError = ::onFailure)
    }

    // ----------------------------- websocket events -----------------------------

    private val webSocketCallback = object : GlobalWebSocketManager.Callback {
        override fun onSystemMessage(channel: String) {
            // A system message is matched to an agent by its chatbot channel. An unknown channel
            // is ignored.
            agents.find { it.chatbot_channel_id == channel }?.let { dispatch(UiAction.RefreshAgentDetailAndRuntime(it)) }
        }

        override fun onOpenBrowser(message: ChannelMessage) {
            ChromeDebugManager.launchChrome()
        }

        override fun onAgentExecutionStarted(requestId: String) {
            scope.launch { a2aManager.handleExecutionStarted(requestId) }
        }

        override fun onAgentExecutionConfirmed(agentId: Int, requestId: String) {
            // With no signed-in user, a confirmed execution is not handled.
            val user = getCurrentUser() ?: return
            scope.launch { a2aManager.handleExecutionConfirmed(requestId, user, agentId) }
        }

        override fun onAgentExecutionAcquired(requestId: String) {
            scope.launch { a2aManager.handleExecutionAcquired(requestId) }
        }

        override fun onAgentUpdated(agentId: Int) {
            findAgentById(agentId)?.let { dispatch(UiAction.RefreshAgentDetailAndRuntime(it)) }
        }

        override fun onAgentCreated(agentId: Int) {
            val user = getCurrentUser() ?: return
            // The new agent is fetched and added to the local list before its channel is
            // subscribed.
            operationManager.insertAgentToLocalList(agentId, user, onSuccess = {
                // The new agent's channel is subscribed once the session is open.
                scope.launch {
                    // Waits until the websocket is ready before reading the session.
                    WebSocketReadyWaiter()(this)
                    GlobalWebSocketManager.getSession()?.let { GlobalWebSocketManager.sendOtherSubscribeMessages(it) }
                }
            })
        }

        override fun onAgentExecutionRequest(agentId: Int, requestId: String) {
            // The request is handled on the scope, so the websocket callback returns at once.
            scope.launch { onExecutionRequest(agentId, requestId) }
        }

        override fun onAgentDeleted(agentId: Int) {
            val user = getCurrentUser() ?: return
            // Only the local list and data are removed; nothing is sent to the server.
            operationManager.removeAgentFromLocalList(agentId, user.id)
        }

        override fun onAgentBuilt(agentId: Int) {
            // A build notice always starts a local build without a refinement.
            scope.launch { localBuild(agentId) }
        }

        override fun onSessionClosed(reason: String) {
            // A closed session is only logged; nothing here reconnects.
            println("HomeHelper: websocket closed: $reason")
        }
    }
}
