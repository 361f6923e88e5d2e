/*
 * Dispatches each HomeHelper UI action to the code that handles it. Most branches delegate to
 * handle functions, passing the whole action or some of its fields. A few branches do their work
 * inline instead: they update viewStateFlow directly, forward to operationManager through
 * launchWith, or start Chrome debugging through ChromeDebugManager.
 */
package ui.helper

import model.agent.Agent
import model.user.User
import ui.helper.managers.ChromeDebugManager

internal suspend fun HomeHelper.onAction(action: HomeHelper.UiAction) {
    when (action) {
        is HomeHelper.UiAction.InitData -> handleInitData(action)
        is HomeHelper.UiAction.ChangeSelectAgentId -> handleChangeSelectAgentId(action)
        is HomeHelper.UiAction.ChangeSelectScreen -> {
            // Writes the screen only when it differs, so reselecting the current screen leaves the
            // state untouched.
            if (viewStateFlow.value.selectScreen != action.selectScreen) {
                viewStateFlow.updateState { state -> state.copy(selectScreen = action.selectScreen) }
            }
        }
        is HomeHelper.UiAction.ChangeSelectAgentIdAndScreen -> handleChangeSelectAgentIdAndScreen(action)
        // RunOrStopAgent, GetBootstrap, Duplicate and StartChromeDebugMode are matched as objects
        // without is, so they carry no data.
        HomeHelper.UiAction.RunOrStopAgent -> handleRunOrStop()
        is HomeHelper.UiAction.RunAgent -> handleRunAgent(action)
        is HomeHelper.UiAction.FinishRunAgent -> handleFinishRunAgent(action)
        is HomeHelper.UiAction.UpdateAgentSecrets -> handleUpdateAgentSecrets(action)
        is HomeHelper.UiAction.UpdateAgentScheduleInterval -> handleUpdateScheduleInterval(action)
        is HomeHelper.UiAction.UpdateAgentScheduleNextStartTime -> handleUpdateNextStartTime(action)
        is HomeHelper.UiAction.ButtonReplayMessage -> handleButtonReplay(action)
        is HomeHelper.UiAction.InputReplayMessage -> handleInputReplay(action)
        is HomeHelper.UiAction.HandleImageSelected -> handleImageSelected(action.imageResult)
        HomeHelper.UiAction.GetBootstrap -> handleGetBootstrap()
        is HomeHelper.UiAction.UpdateVersionShow -> {
            // With no version info loaded, the show/hide request is dropped; otherwise only
            // isShowDialog changes on a copy.
            viewStateFlow.value.versionInfo?.let { version ->
                viewStateFlow.updateState { state -> state.copy(versionInfo = version.copy(isShowDialog = action.isShow)) }
            }
        }
        // The lambda, given a User and an Agent, asks operationManager to duplicate that agent.
        HomeHelper.UiAction.Duplicate -> launchWith { user: User, agent: Agent ->
            operationManager.duplicateAgent(user, agent)
        }
        // Destroy carries no data, so handleDestroy works from current state.
        HomeHelper.UiAction.Destroy -> handleDestroy()
        is HomeHelper.UiAction.RefreshAgentDetailAndRuntime -> handleRefreshAgentDetailAndRuntime(action)
        // Starts Chrome debugging directly, without touching the view state.
        HomeHelper.UiAction.StartChromeDebugMode -> ChromeDebugManager.launchChrome()
        is HomeHelper.UiAction.GetFileDownloadUrl -> handleGetFileDownloadUrl(action)
        is HomeHelper.UiAction.UpdateConfigAgentDetail -> handleConfigAgentDetail(action.agentDetail)
        is HomeHelper.UiAction.SaveA2AConfig -> handleSaveA2AConfig(action.canUpdateAddress, action.agentDetail)
        is HomeHelper.UiAction.RefreshCurrentAgent -> handleRefreshCurrentAgent()
        is HomeHelper.UiAction.SetImageMsgId -> setImageMsgId(action.msgId, null)
        is HomeHelper.UiAction.UpdateSearchInput -> handleUpdateSearchInput(action)
    }
}
